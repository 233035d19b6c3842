package com.bravotra.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.bravotra.sdk.network.HttpRequest;
import com.bravotra.sdk.network.ResponseListener;

/**
 * An analytics session kept in the report database with its events and crashes, then sent by the
 * next process's flush. The collector is not reached: the test takes the request in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.CollectorShadow.class, instrumentedPackages = "com.bravotra.sdk.network")
public class AnalyticsTest {

	private Context context;

	@Before
	public void newProcess() throws Exception {
		context = RuntimeEnvironment.getApplication();
		setInstance(null);
		CollectorShadow.sent.clear();
	}

	@Test
	public void sessionIsStoredWithItsEventsAndCrashesThenSentByTheNextProcess() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("prefReportEventGroups1", "[\"ads\"]")
				.putBoolean("prefReportCrashEvents", true)
				.commit();

		BravoTraReport.init(context);
		Analytics.getInstance().logEvent("banner shown", "ads", Analytics.callerLocation());
		Analytics.getInstance().logEvent("not logged", "video", Analytics.callerLocation());
		BravoTraReport.reportException(context, new IllegalStateException("page broken"));

		JSONObject row = awaitRow(1, 1);
		JSONObject event = new JSONArray(row.getString("logs_array")).getJSONObject(0);
		assertEquals("banner shown", event.getString("Event"));
		assertEquals("ads", event.getString("group"));
		JSONObject crash = new JSONArray(row.getString("crashes_array")).getJSONObject(0);
		assertEquals("java.lang.IllegalStateException", crash.getString("Reason"));

		// The running session is never sent; the next process's flush sends it.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue(CollectorShadow.sent.isEmpty());
		setInstance(null);
		BravoTraReport.init(context);
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

		assertEquals(1, CollectorShadow.sent.size());
		CollectorShadow request = CollectorShadow.sent.get(0);
		assertEquals("https://collector.example", request.url);
		JSONObject report = new JSONObject(request.body);
		assertEquals(row.getString("report_session_GUID"), report.getString("GUID"));
		assertEquals(context.getPackageName(), report.getString("AppID"));
		assertEquals("Android", report.getString("Platform"));
		assertEquals(row.getString("logs_array"), report.getString("Log"));
		assertEquals(row.getString("crashes_array"), report.getString("Crash"));

		// A failed send keeps the report for a later flush; a successful one deletes it, and the
		// new session's row stays.
		request.listener.onError(new Exception("offline"));
		assertEquals(2, countReports());
		request.listener.onSuccess(200);
		assertEquals(1, countReports());
	}

	/**
	 * Waits for the background tasks of logEvent and reportCrash to store their entries.
	 */
	private JSONObject awaitRow(int logs, int crashes) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			JSONObject row = readRow();
			if (row != null && new JSONArray(row.getString("logs_array")).length() == logs
					&& new JSONArray(row.getString("crashes_array")).length() == crashes) {
				return row;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("session not stored: " + readRow());
	}

	private JSONObject readRow() throws Exception {
		ReportStorage db = new ReportStorage(context).open();
		Cursor c = db.queryReports();
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			JSONObject row = new JSONObject();
			for (String column : c.getColumnNames()) {
				row.put(column, c.getString(c.getColumnIndex(column)));
			}
			return row;
		} finally {
			c.close();
			db.close();
		}
	}

	private int countReports() {
		ReportStorage db = new ReportStorage(context).open();
		Cursor c = db.queryReports();
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	private static void setInstance(Analytics analytics) throws Exception {
		Field instance = Analytics.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, analytics);
	}

	/**
	 * Takes the place of the collector: keeps each report sent, to be answered by the test.
	 */
	@Implements(HttpRequest.class)
	public static class CollectorShadow {
		static final List<CollectorShadow> sent = new ArrayList<>();

		@RealObject
		private HttpRequest request;
		String url;
		String body;
		ResponseListener listener;

		@Implementation
		public void send(ResponseListener listener) throws Exception {
			url = (String) field("url");
			body = new String((byte[]) field("body"), "UTF-8");
			this.listener = listener;
			sent.add(this);
		}

		private Object field(String name) throws Exception {
			Field field = HttpRequest.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(request);
		}
	}
}
