package com.valtavik.library.common.gdriveadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.valtavik.library.common.LibraryTestActivity;
import com.valtavik.library.common.StreamCallback;

/**
 * The stats file saved to Drive and restored through GDriveAdapter, as the stats screen's export
 * and import dialogs use it: adapters come from the activity, and the sign-in result is routed back
 * through its onActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class GDriveAdapterTest {

	private LibraryTestActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(LibraryTestActivity.class).setup().get();
	}

	/** Collects what a restore hands over. */
	private static final class Receiver implements StreamCallback {
		byte[] received;
		int done;

		@Override
		public int onStream(FileInputStream is) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				for (int n; (n = is.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				received = out.toByteArray();
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		public void onDone() {
			done++;
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the sign-in screen the adapter started and hands its result back to the activity. */
	private void signInAsAsked() {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("a sign-in was asked for", request);
		Activity signIn = Robolectric.buildActivity(LocalSignInActivity.class, request.intent).create().get();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
		idle();
	}

	private File statsFile(String content) throws IOException {
		File file = new File(activity.getFilesDir(), "SolStats");
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void savedStatsAreRestored() throws Exception {
		activity.newResultHandler().saveToCloud(null, "Solitaire_STATS", statsFile("first stats"));
		idle();
		// nobody signed in yet: the save waits for an interactive sign-in
		signInAsAsked();
		assertEquals("Data saved on Google Drive", ShadowToast.getTextOfLatestToast());

		// signed in now: a second save replaces the file
		activity.newResultHandler().saveToCloud(null, "Solitaire_STATS", statsFile("second stats"));
		idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		Receiver receiver = new Receiver();
		activity.newResultHandler().restoreFromCloud(null, "Solitaire_STATS", receiver);
		idle();
		assertEquals("second stats", new String(receiver.received, "UTF-8"));
		assertEquals(1, receiver.done);
		assertEquals("Data restored", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingSavedRestoresNothing() throws Exception {
		// another file is saved, which signs in
		activity.newResultHandler().saveToCloud(null, "Other_FILE", statsFile("other"));
		idle();
		signInAsAsked();

		Receiver receiver = new Receiver();
		activity.newResultHandler().restoreFromCloud(null, "Solitaire_STATS", receiver);
		idle();
		assertNull(receiver.received);
		assertEquals(0, receiver.done);
		assertEquals("No saved data on Google Drive", ShadowToast.getTextOfLatestToast());
	}
}
