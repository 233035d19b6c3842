package com.bravotra.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valtavik.belote.utils.ads.impl.LocalAdServer;

/**
 * An analytics session kept in the report database with its events and crashes, then sent by the
 * next process's flush to the collector that the setting names, a server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private Context context;
	private LocalAdServer collector;

	@Before
	public void newProcess() throws Exception {
		context = RuntimeEnvironment.getApplication();
		setInstance(null);
		collector = new LocalAdServer();
	}

	@After
	public void stopCollector() {
		collector.stop();
	}

	@Test
	public void sessionIsStoredWithItsEventsAndCrashesThenSentByTheNextProcess() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("prefReportEventGroups1", "[\"ads\"]")
				.putBoolean("prefReportCrashEvents", true)
				.putString(Analytics.ADDRESS_KEY, collector.address())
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

		// The running session is never sent; the next process's flush sends it, and deletes it
		// once the collector has it; the new session's row stays.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertTrue(collector.bodies.isEmpty());
		setInstance(null);
		BravoTraReport.init(context);
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		for (int i = 0; i < 500 && countReports() != 1; i++) {
			Thread.sleep(10);
		}
		assertEquals(1, countReports());

		assertEquals(1, collector.bodies.size());
		JSONObject report = new JSONObject(collector.bodies.get(0));
		assertEquals(row.getString("report_session_GUID"), report.getString("GUID"));
		assertEquals(context.getPackageName(), report.getString("AppID"));
		assertEquals("Android", report.getString("Platform"));
		assertEquals(row.getString("logs_array"), report.getString("Log"));
		assertEquals(row.getString("crashes_array"), report.getString("Crash"));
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
}
