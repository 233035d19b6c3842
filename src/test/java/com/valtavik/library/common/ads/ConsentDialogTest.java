package com.valtavik.library.common.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.valtavik.library.common.R;

/**
 * The ads consent question: each answer reaches the callbacks, and the stored choice is the one
 * AdsManager reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {

	private final List<String> answers = new ArrayList<String>();

	private final AdConsentCallbacks callbacks = new AdConsentCallbacks() {
		@Override
		public void useAdFreeVersion() {
			answers.add("adFree");
		}

		@Override
		public void useNPA() {
			answers.add("npa");
		}

		@Override
		public void dontUseNPA() {
			answers.add("personalised");
		}
	};

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private ConsentDialog show(boolean adFreeAllowed) {
		ConsentDialog dialog = new ConsentDialog(activity, adFreeAllowed, callbacks);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private String storedChoice() {
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("useNPA", "-1");
	}

	@Test
	public void eachAnswerReachesTheCallbacksAndIsStored() {
		assertTrue(AdsManager.isNpaUnset(activity));

		ConsentDialog dialog = show(true);
		dialog.findViewById(R.id.lessRelevantAdsButton).performClick();
		assertEquals("1", storedChoice());
		assertTrue(AdsManager.isUsingNpa(activity));
		assertFalse(dialog.isShowing());

		show(true).findViewById(R.id.relevantAdsButton).performClick();
		assertEquals("0", storedChoice());
		assertFalse(AdsManager.isUsingNpa(activity));

		// buying the ad-free version stores no choice
		show(true).findViewById(R.id.adsFreeButton).performClick();
		assertEquals("0", storedChoice());

		assertEquals("[npa, personalised, adFree]", answers.toString());
	}

	@Test
	public void withoutAdFreeVersionBackMeansPersonalised() {
		ConsentDialog dialog = show(false);
		assertEquals(View.GONE, dialog.findViewById(R.id.adsFreeButton).getVisibility());

		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("0", storedChoice());
		assertEquals("personalised", answers.get(0));
	}

	@Test
	public void privacyLinkOpensThePolicyPage() {
		ConsentDialog dialog = show(true);
		dialog.findViewById(R.id.privacyMessage).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webDialogView);
		assertEquals("file:///android_asset/policy/en/policy.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(dialog.isShowing());
		assertTrue(answers.isEmpty());
	}
}
