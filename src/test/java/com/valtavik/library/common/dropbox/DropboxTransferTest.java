package com.valtavik.library.common.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.valtavik.library.common.IoUtils;
import com.valtavik.library.common.LibraryTestActivity;

/**
 * The stats file exported to Dropbox and imported back through DropboxFragment and DropboxManager
 * with the Dropbox SDK, whose HTTP calls are answered in this test by an in-memory Dropbox (files
 * by path; get_metadata, download and upload).
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTransferTest {

	/** Answers the SDK's requests from a map of files; failStatus forces an HTTP error status. */
	private static final class InMemoryDropbox extends HttpRequestor {
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		int failStatus;

		@Override
		public Response doGet(String url, Iterable<Header> headers) throws IOException {
			throw new IOException("unexpected GET " + url);
		}

		@Override
		public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
			throw new IOException("unexpected PUT " + url);
		}

		@Override
		public Uploader startPost(final String url, final Iterable<Header> headers) {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			return new Uploader() {
				@Override
				public OutputStream getBody() {
					return body;
				}

				@Override
				public void close() {
				}

				@Override
				public void abort() {
				}

				@Override
				public Response finish() throws IOException {
					return answer(url, headers, body.toByteArray());
				}
			};
		}

		private Response answer(String url, Iterable<Header> headers, byte[] body) throws IOException {
			if (failStatus != 0) {
				return response(failStatus, "{\"error_summary\": \"server failure\"}", null);
			}
			String arg = null;
			for (Header header : headers) {
				if ("Dropbox-API-Arg".equals(header.getKey())) {
					arg = header.getValue();
				}
			}
			if (url.endsWith("/2/files/upload")) {
				String path = pathOf(arg);
				files.put(path, body);
				return response(200, metadata(path), null);
			}
			String path = pathOf(arg != null ? arg : new String(body, "UTF-8"));
			if (!files.containsKey(path)) {
				return response(409, "{\"error_summary\": \"path/not_found/..\", \"error\": {\".tag\": \"path\", "
						+ "\"path\": {\".tag\": \"not_found\"}}}", null);
			}
			if (url.endsWith("/2/files/get_metadata")) {
				return response(200, metadata(path), null);
			}
			if (url.endsWith("/2/files/download")) {
				return new Response(200, new ByteArrayInputStream(files.get(path)),
						Collections.singletonMap("Dropbox-API-Result", Arrays.asList(metadata(path))));
			}
			throw new IOException("unexpected POST " + url);
		}

		private static String pathOf(String json) {
			Matcher m = Pattern.compile("\"path\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
			return m.find() ? m.group(1) : null;
		}

		private String metadata(String path) {
			return "{\".tag\": \"file\", \"name\": \"" + path.substring(1) + "\", \"id\": \"id:" + path.hashCode()
					+ "\", \"client_modified\": \"2024-01-01T00:00:00Z\", \"server_modified\": \"2024-01-01T00:00:00Z\", "
					+ "\"rev\": \"0123456789abcdef\", \"size\": " + files.get(path).length + ", \"path_lower\": \""
					+ path.toLowerCase() + "\", \"path_display\": \"" + path + "\"}";
		}

		private static Response response(int status, String json, Map<String, List<String>> headers) {
			return new Response(status, new ByteArrayInputStream(json.getBytes()),
					headers == null ? Collections.<String, List<String>>emptyMap() : headers);
		}
	}

	/** The app's stats transfer: the stats database file, restored by copying the download over it. */
	public static final class StatsDropboxFragment extends DropboxFragment {
		@Override
		protected String getStatsRemotePath() {
			return "/SolitaireAndrStats";
		}

		@Override
		protected String getPrefsRemotePath() {
			return "/SolitaireAndrPreferences";
		}

		@Override
		protected String getStatsFile(DropboxHost host) {
			return new File(host.getActivity().getFilesDir(), "SolStats").getPath();
		}

		@Override
		protected DropboxManager.FileProcessor getStatsImporter() {
			return new DropboxManager.FileProcessor() {
				@Override
				public Integer processDownloadedFile(DropboxHost host, File downloaded) {
					try {
						return IoUtils.copyStream(getStatsFile(host), new FileInputStream(downloaded));
					} catch (IOException e) {
						return -4;
					}
				}
			};
		}

		@Override
		protected DropboxManager.FileProcessor getPrefsImporter() {
			return null;
		}

		@Override
		protected String getPrefsContent(DropboxHost host) {
			return "";
		}
	}

	private final InMemoryDropbox dropbox = new InMemoryDropbox();
	private LibraryTestActivity activity;
	private StatsDropboxFragment fragment;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(LibraryTestActivity.class).setup().get();
		// signed in before: the token is stored, and the client talks to the in-memory Dropbox
		activity.getSharedPreferences("playnywhere", Context.MODE_PRIVATE).edit().putString("DBaccessToken", "token").commit();
		setClient(new DbxClientV2(DbxRequestConfig.newBuilder("test").withHttpRequestor(dropbox).build(), "token"));
		fragment = new StatsDropboxFragment();
		activity.getFragmentManager().beginTransaction().add(fragment, "dropbox").commitNow();
	}

	@After
	public void tearDown() throws Exception {
		setClient(null);
	}

	private static void setClient(DbxClientV2 client) throws Exception {
		Field field = DropboxClient.class.getDeclaredField("client");
		field.setAccessible(true);
		field.set(null, client);
	}

	private void writeStats(String content) throws IOException {
		OutputStream out = new FileOutputStream(fragment.getStatsFile(activity));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	private String readStats() throws IOException {
		InputStream in = new FileInputStream(fragment.getStatsFile(activity));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) {
			out.write(c);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** Runs the main looper until the transfer has told the host, the background part being a thread. */
	private void awaitTransfer(int imports, int exports) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while ((activity.importResults.size() < imports || activity.exportsFinished < exports)
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void exportedStatsImportBack() throws Exception {
		writeStats("stats of 42 games");
		fragment.exportStats();
		awaitTransfer(0, 1);
		// the stored token is enough: no Dropbox login
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("stats of 42 games", new String(dropbox.files.get("/SolitaireAndrStats"), "UTF-8"));
		assertEquals("Saved on Dropbox", ShadowToast.getTextOfLatestToast());

		writeStats("stats changed since");
		fragment.importStats();
		awaitTransfer(1, 1);
		assertEquals(Arrays.asList(0), activity.importResults);
		assertEquals("stats of 42 games", readStats());
		assertEquals("Restored from Dropbox", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importFailuresAreReported() throws Exception {
		fragment.importStats();
		awaitTransfer(1, 0);
		assertEquals("Dropbox transfer failed: file not found on Dropbox", ShadowToast.getTextOfLatestToast());

		dropbox.failStatus = 500;
		fragment.importStats();
		awaitTransfer(2, 0);
		assertEquals(Arrays.asList(-101, -2), activity.importResults);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("unknown error (-2)"));
	}
}
