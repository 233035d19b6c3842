/*
 * Collects analytics events and crash reports for the host app into one row per session in a local
 * SQLite queue, and later posts rows of earlier sessions to a collector. startSession records the
 * session's metadata and inserts its row; logEvent and reportCrash build a JSON entry in a
 * background AsyncTask and append it to that row in onPostExecute. A Handler-posted flush runs 4
 * seconds after it is scheduled. Each run sends one stored report of an earlier session, deletes
 * that report once the send succeeds, and reschedules itself while such rows remain. Every
 * database access here sits between acquireLock and releaseLock, which share one static
 * single-permit fair semaphore.
 */
package com.bravotra.sdk.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.bravotra.sdk.utils.DeviceIdentity;
import com.bravotra.sdk.network.HttpRequest;
import com.bravotra.sdk.network.ResponseListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance. Until startSession has run, the session fields stay null and
 * logEvent and reportCrash drop their input.
 */
public final class Analytics
{
    /**
     * The collector's address, a string in the default shared preferences; with none set no
     * report is sent.
     */
    public static final String ADDRESS_KEY = "bravotraReportServer";
    /**
     * Set both by the constructor and by getInstance, so only the first getInstance call builds an
     * object.
     */
    private static Analytics instance = null;    
    private static final Object lock = new Object();  
    /**
     * One permit, so at most one holder at a time touches the report database; the flush, the
     * tasks and startSession all go through it.
     */
    private static Semaphore dbSemaphore = null; 
    
    Context context = null; // we get this from startSession(). It is then used by other logging methods.
	
	/**
	 * Row that appendLog and appendCrash target; it stays -1 if the insert in startSession failed,
	 * and then appends match no row.
	 */
	private long sessionRowId = -1; // currently active session id
    private String sessionGuid = null; // session uuid
    private String sessionStartTime = null; // session start time
	private long sessionUtc = 0; // session start UTC
	private String appPackage = null; // session app package
	private String appName = null; // session app name	
	private String appVersion = null; // session app version
	private String sdkVersion = null; // session SDK version	
	private String userAgent = null; // session begin UA
	private String platform = null; // session platform
	
	/**
	 * Filled from startSession's key and value; buildEvent attaches the value whose key equals an
	 * event's group as "InvH".
	 */
	private JSONObject extras = null; // on-the-fly variables from app code
	
	/**
	 * Null lets every group through; otherwise logEvent keeps only groups in this set.
	 */
	private Set<String> enabledGroups = null; // enabled event groups
	private boolean crashReportingEnabled = false; // crash reporting flag
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread and throws if it has
	 * none, so the first getInstance call must come from a Looper thread such as the main thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Non-zero while a flush is posted; scheduleFlush checks it to avoid posting twice, and
	 * flushTask clears it when it runs.
	 */
	private long flushDeadline = 0;
	private long lastSendTime = 0;
	/**
	 * Runs on the handler's thread and sends at most one report of an earlier session per run.
	 */
	private Runnable flushTask = new Runnable()
	{
		@Override
		public final void run()
		{			
			// A run with nothing pending returns at once.
			if (flushDeadline == 0)
				return;
			
			// Clears the pending state first, so that the scheduleFlush call at the end of this
			// run can post the next run.
			handler.removeCallbacks(flushTask);
			flushDeadline = 0;
			
			// No context until startSession, which schedules the flush again.
			if (context == null)
				return;
			
			// Read on every run, so a changed address applies from the next flush; with an empty
			// or blank value nothing is sent and no next run is posted until scheduleFlush is
			// called again.
			String address = PreferenceManager.getDefaultSharedPreferences(context).getString(ADDRESS_KEY, "").trim();
			if (address.isEmpty())
				return;
			
			Log.v("BravoTraAnalytics", "dbg: ### send queued data to server... ###");
			
			// Held across the query and the loop; the send's success callback takes the lock on
			// its own.
			acquireLock();			
		    ReportStorage db = new ReportStorage(context);
			db.open();
			Cursor c = db.queryReports();
			if (c != null)
			{
				if (c.getCount() > 0 && c.moveToFirst())
				{
					// handle at most one stored report of an older session per flush, then schedule the next flush
					boolean reschedule = false;
					
					// Trace with rows [current session, older A, older B]: the current row is
					// skipped, A is sent or deleted, and the loop stops; B waits for the next run
					// 4 s later. With only the current row present, nothing is rescheduled.
					do 
					{
						ReportSession r = new ReportSession();
						r.guid				= c.getString(c.getColumnIndex("report_session_GUID"));
						r.startTime			= c.getString(c.getColumnIndex("report_session_START_TIME"));
						r.utc				= c.getLong(c.getColumnIndex("report_session_UTC"));
						r.appId				= c.getString(c.getColumnIndex("report_session_APP_ID"));		
						r.appName			= c.getString(c.getColumnIndex("report_session_APP_NAME"));		
						r.appVersion		= c.getString(c.getColumnIndex("report_session_APP_VER"));			
						r.sdkVersion		= c.getString(c.getColumnIndex("report_session_SDK_VER"));			
						r.userAgent			= c.getString(c.getColumnIndex("report_session_UA"));		
						r.platform			= c.getString(c.getColumnIndex("report_session_PLATFORM"));
						r.logs				= c.getString(c.getColumnIndex("logs_array"));	
						r.crashes			= c.getString(c.getColumnIndex("crashes_array"));
						r.id				= c.getLong(c.getColumnIndex("_id"));
						r.prepare();
					
						// the report of the running session is skipped
						if (sessionGuid == null || !r.guid.equalsIgnoreCase(sessionGuid))
						{
							reschedule = true;
							
							// A report holding no logs and no crashes is dropped instead of sent.
							if (r.logs.equalsIgnoreCase("[]") && r.crashes.equalsIgnoreCase("[]"))
							{
								Log.v("BravoTraAnalytics", "dbg: ###");
								Log.v("BravoTraAnalytics", "dbg: ### Log was empty, so not sent to server... ###");
								Log.v("BravoTraAnalytics", "dbg: ###");
												
								// remove the report from database
								db.deleteReport(r.id);
							}						
							else
							{
								// "Log" and "Crash" carry the stored JSON array text as string
								// values, not as nested arrays.
								JSONObject jsonReport = new JSONObject();
								try
								{								
									jsonReport.put("AppVer", r.appVersion);
									jsonReport.put("UA", r.userAgent);
									jsonReport.put("UTC", r.utc);
									jsonReport.put("SdkVersion", r.sdkVersion);
									jsonReport.put("AppID", r.appId);
									jsonReport.put("AppName", r.appName);
									jsonReport.put("GUID", r.guid);
									jsonReport.put("Platform", r.platform);
									jsonReport.put("Log", r.logs);
									jsonReport.put("Crash", r.crashes);
									
									Log.v("BravoTraAnalytics", "dbg: ###");
									Log.v("BravoTraAnalytics", "dbg: ### Send: " + jsonReport.toString());
	
									HttpRequest request = new HttpRequest(address);
									request.header("Content-Length", String.valueOf(jsonReport.toString().length()));
									request.header("Content-Type", "application/json");
									request.setBody(jsonReport);
									// The row is deleted only on success; after an error it stays,
									// and as the first older row it is picked again on the next
									// run.
									request.send(new ResponseListener()
									{
										@Override
										public void onSuccess(int statusCode)
										{								
											Log.v("BravoTraAnalytics", "dbg: ### Log sent to server... " + String.valueOf(statusCode));
											Log.v("BravoTraAnalytics", "dbg: ###");
											
											// Uses its own storage handle under the lock rather
											// than the flush's db.
											acquireLock();
											ReportStorage db = new ReportStorage(context);
											db.open();
											db.deleteReport(r.id);
											db.close();
											releaseLock();
										}
										
										@Override
										public void onError(Exception error)
										{								
											Log.v("BravoTraAnalytics", "dbg: ### Error sending log to server: " + error.getMessage());
											Log.v("BravoTraAnalytics", "dbg: ###");																																			
										}
									});
								} 
								catch (JSONException e) 
								{
									e.printStackTrace();
								}
							}							
						}
					} while (!reschedule && c.moveToNext());					
					
					// flushDeadline was cleared above, so this posts a fresh run 4 s from now.
					if (reschedule)
						scheduleFlush();
				}				
				
				c.close();
			}
		
			db.close();
			releaseLock();
		}
	};
	
	// --------------------------------------------------------------------------------------------------------------
	// private constructor, use getInstance()
	// --------------------------------------------------------------------------------------------------------------
	private Analytics()
	{
		super();
		
		instance = this;
		// A fair semaphore hands the permit to waiters in arrival order.
		dbSemaphore = new Semaphore(1, true);
		
		// schedule a 'flush' to send whatever is still queued in the database
		scheduleFlush();
	}
	
	// --------------------------------------------------------------------------------------------------------------
	// start a logging session, or add an extra value to the running one
	// --------------------------------------------------------------------------------------------------------------
	public final void startSession(Context context, String value, String key)
	{			
		// A null context neither starts a session nor records the extra value.
		if (context == null)
			return;
		
		// Replaced on every call, including calls that only add an extra.
		this.context = context;

		Log.v("BravoTraAnalytics", "dbg: ### start logging session ###");

		// Once a session runs, later calls only store key and value; the metadata and the database
		// row stay as first recorded.
		if (sessionGuid != null)
		{			
			// we have a running session. just add to extras. done.
			if (extras == null)
				extras = new JSONObject();
			
			try
			{
				extras.put(key, value);
			} 
			catch (JSONException e) 						
			{			
			}
															
			return;
		}
		
		if (sessionGuid == null)
		{
			// start a session if it hasn't been started
			Date dNow = new Date();			
			// Day-month-year with 24-hour time and milliseconds, in the default time zone;
			// logEvent and reportCrash use the same pattern for entry times.
			SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
			TimeZone tz = TimeZone.getDefault(); /* in milliseconds, so convert to hours */
			// Integer division truncates toward zero: a +5:30 offset, 19,800,000 ms / 3,600,000,
			// gives 5, and -3:30 gives -3. The offset includes daylight saving in effect at this
			// instant.
			long utc = tz.getOffset(dNow.getTime()) / (3600 * 1000);
			
			String appName = "";
			String appPackage = context.getPackageName();
			String appVer = "";
			try 
			{
				// If the package lookup fails, appVer and appName stay empty strings.
				appVer = context.getPackageManager().getPackageInfo(appPackage, 0).versionName;
				
				// get appName
				ApplicationInfo appInfo = context.getApplicationInfo();
				if (appInfo != null) 
				{
		        	// With no label resource it falls back to the non-localized label, then to the
		        	// application class name; otherwise it reads the label string resource.
		        	int lrid = appInfo.labelRes;
		        	if (lrid == 0)
		        	{
		        		if (appInfo.nonLocalizedLabel != null)
		        			appName = appInfo.nonLocalizedLabel.toString();
		        		else if (appInfo.name != null)
		        			appName = appInfo.name;
		        	}
		        	else
		        	{
		        		appName = context.getString(lrid);
		        	}
				}
			} 
			catch (PackageManager.NameNotFoundException e) 
			{}
			
			// A throwaway WebView supplies the default user-agent string.
			String userAgent = new WebView(context).getSettings().getUserAgentString();
			
			sessionGuid = UUID.randomUUID().toString();
			sessionStartTime = sdfDateTime.format(dNow);
			sessionUtc = utc;
			this.appPackage = appPackage;
			this.appName = appName;
			this.appVersion = appVer;
			this.sdkVersion = "Core_3.6.2";
			this.userAgent = userAgent;
			this.platform = "Android";
			
			// set extras
			extras = new JSONObject();			
			try 
			{
				extras.put(key, value);
			} 
			catch (JSONException e) 						
			{			
			}
			
			// copy logging settings for this session
			DeviceIdentity.getInstance(this.context);
			// Group and crash settings are read once here; logEvent and reportCrash use these
			// copies for the rest of the session.
			enabledGroups = DeviceIdentity.getEventGroups(this.context);
			DeviceIdentity.getInstance(this.context);
			crashReportingEnabled = DeviceIdentity.isCrashReportingEnabled(this.context);
													
		    acquireLock(); /* other thread might update the db... */
		    ReportStorage db = new ReportStorage(this.context);
			db.open();
			ReportSession r = new ReportSession();
			r.guid = sessionGuid;
			r.startTime = sessionStartTime;
			r.utc = sessionUtc;
			r.appId = this.appPackage;
			r.appName = this.appName;
			r.appVersion = appVersion;
			r.sdkVersion = sdkVersion;
			r.userAgent = userAgent;
			r.platform = platform;
			r.prepare();
			// The new row's id; every later append of this session writes to it.
			sessionRowId = db.insertReport(r);
			db.close();
			releaseLock();
			
			// send whatever is still queued from earlier sessions
			scheduleFlush();
		}						
	}
		
	// --------------------------------------------------------------------------------------------------------------
	// log a normal event.
	// --------------------------------------------------------------------------------------------------------------
	public final void logEvent(String event, String group, String caller)
	{	
		if (sessionGuid == null)
		{ 
			Log.v("BravoTraAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (context == null)
			return;
		
		// Group filtering happens on the caller's thread, before any task is created.
		if (enabledGroups != null)
			if (!enabledGroups.contains(group))
			{
				Log.v("BravoTraAnalytics", "dbg: ### analytics '" + group + "' is OFF ###");
				return; // event disabled
			}
			
		// get current time
		Date dNow = new Date();			
		// The time is taken at the call, not when the background task runs.
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		String sTimeNow = sdfDateTime.format(dNow);
		
		LogEventTask task = new LogEventTask();
		task.event = event;
		task.group = group;
		// Parsed by buildEvent with indexOf, so caller must not be null; callerLocation produces
		// the expected form.
		task.stackTrace = caller;
		task.time = sTimeNow;
		// From Honeycomb on, the thread-pool executor lets tasks run in parallel rather than on
		// the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
		else
			task.execute(event);		
	}

	// --------------------------------------------------------------------------------------------------------------
    // get the caller location: file, function & line number
	// construct the stacktrace caller string
    // --------------------------------------------------------------------------------------------------------------
	public static String callerLocation()
	{		
		// Takes the stack frame at fixed depth 3, so the frame named depends on how deep this call
		// sits; the " at " prefix matches what buildEvent strips.
		return new StringBuilder().append(" at ").append(Thread.currentThread().getStackTrace()[3]).append(" ").toString();	
	}
	
	// --------------------------------------------------------------------------------------------------------------
	// log a crash event.
	// --------------------------------------------------------------------------------------------------------------
	public final void reportCrash(JSONObject jsonReport)
	{		
		if (sessionGuid == null)
		{ 
			Log.v("BravoTraAnalytics", "dbg: ### ERR: analytics session not initialized yet ###");
			return;
		}
		
		if (context == null)
			return;
		
		// Unlike events, crashes are gated only by the session's crash flag, not by groups.
		if (!this.crashReportingEnabled)
		{
			Log.v("BravoTraAnalytics", "dbg: ### analytics 'report crash' is OFF ###");
			return; // event disabled
		}
			
		// get current time
		Date dNow = new Date();			
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss.SSS");
		String sTimeNow = sdfDateTime.format(dNow);

		CrashReportTask task = new CrashReportTask();
		// The caller's object is read later on a background thread.
		task.report = jsonReport;
		task.time = sTimeNow;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonReport);
		else
			task.execute(jsonReport);		
	}
	
	// --------------------------------------------------------------------------------------------------------------
	// schedule flush of logged events
	// --------------------------------------------------------------------------------------------------------------
	private void scheduleFlush()
	{
		// A call while a run is pending changes nothing, so repeated calls do not push the run
		// later.
		if (flushDeadline == 0)
		{
			flushDeadline = System.currentTimeMillis();			
			handler.removeCallbacks(flushTask);
			handler.postDelayed(flushTask, 4 * 1000); // 4 sec. after this call, we'll invoke the flushTask.
		}
	}
	
    	
    /**
     * buildEvent runs in doInBackground; the write to the database happens in onPostExecute on the
     * main thread.
     */
    private final class LogEventTask extends AsyncTask<Object, Boolean, Object>
    {
    	/**
    	 * Set by logEvent before execute; the params passed to execute are not read.
    	 */
    	public String event = null, group = null, stackTrace = null, time = null;  		
    	
    	private JSONObject buildEvent()
    	{
    		String time = this.time;
    		String event = this.event;
    		String group = this.group;
    		
    		// caller strings look like: " at package.Class.method(File.java:20) "
    		int p1 = stackTrace.indexOf("(");
    		int p2 = stackTrace.indexOf(")");
    		String fileLocation = null;
    		String module = null;
    		String lineNumber = null;
    		// Trace " at com.a.Foo.bar(Foo.java:20) ": fileLocation "com.a.Foo.bar", then
    		// "Foo.java:20" splits into module "Foo.java" and line "20". Without parentheses, all
    		// three stay null.
    		if (p1 != -1 && p2 != -1 && p2 > p1)
    		{    			
    			if (stackTrace.startsWith(" at "))
    			{
	    			// if ' at ' is the first substring in caller stackTrace
	    			final int len_at = " at ".length();
	    			fileLocation = stackTrace.substring(len_at, p1);    			
    			}
    			else
    			{
    				fileLocation = stackTrace.substring(0, p1); 
    			}
    			
    			lineNumber = stackTrace.substring(p1 + 1, p2);
    			
    			// split "File.java:20" into file name and line number
    			int colon_pos = lineNumber.indexOf(":");
    			// With no colon, as in "(Native Method)", module stays null and the line holds the
    			// whole text.
    			if (colon_pos != -1)
    			{
    				module = lineNumber.substring(0, colon_pos);
    				lineNumber = lineNumber.substring(colon_pos + 1);
    			}
    		}
		
    		JSONObject jError = null;	
			try 
			{
				jError = new JSONObject();
				jError.put("Time", time);
				// "File" receives the file name and "Module" the class-and-method part.
				jError.put("File", module);
				jError.put("Module", fileLocation);
				jError.put("Line", lineNumber);
				jError.put("Event", event);
				jError.put("group", group);
				
	    		if (extras != null)
	    			try
	    			{
	    				// Missing keys throw and are ignored, so only groups with a matching extra
	    				// get "InvH".
	    				String extraValue = extras.getString(group);
	    				if (extraValue != null)
	    					jError.put("InvH", extraValue);
	    			}
	    			catch (JSONException e)
	    			{
	    			}
			} 
			catch (JSONException e) 						
			{			
				e.printStackTrace();
				// A null result makes onPostExecute write nothing.
				jError = null;
			}		
			
    		return jError;
    	}

    	@Override
    	protected final Object doInBackground(Object... params) 
    	{	    	
    		return buildEvent();
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result)
    	{		
    		JSONObject jError = (JSONObject)result;
    		if (jError != null)
    		{
	    		// Waiting for the lock here blocks the main thread.
	    		acquireLock();
	    		Log.v("BravoTraAnalytics", "dbg: ### addEvent: " + jError.toString());
				ReportStorage db = new ReportStorage(context);
				db.open();
				db.appendLog(sessionRowId, jError);
				db.close();
				releaseLock();
    		}
    	}        
    }
    
    private final class CrashReportTask extends AsyncTask<Object, Boolean, Object>
    {
    	public JSONObject report;
    	public String time;
    	
    	private JSONObject buildReport()
    	{
    		JSONObject jCrashInfo = null;
    		try
    		{
	    		// "cause", "error_message" and "stack" must all be present, or the whole crash is
	    		// dropped.
	    		String cause = report.getString("cause");
	    		// throws when the field is missing
	    		report.getString("error_message");
	    		JSONArray stack = report.getJSONArray("stack");
	    		
	    		jCrashInfo = new JSONObject();
	    		jCrashInfo.put("Time", time);
	    		jCrashInfo.put("Reason", cause);
	    		// The stack is stored as its JSON text.
	    		jCrashInfo.put("Stack", stack.toString());
    		}
    		catch (JSONException e)
    		{
    			e.printStackTrace();
    			jCrashInfo = null;
    		}
    		
    		return jCrashInfo;
    	}
    	
    	@Override
    	protected final Object doInBackground(Object... params) 
    	{	    	    		    		
    		return buildReport();
    	}
    	
    	@Override
    	protected final void onPostExecute(Object result)
    	{   
    		JSONObject jCrashInfo = (JSONObject)result;
    		// Invalid crash input is dropped silently.
    		if (jCrashInfo == null)
    			return;
    		
    		acquireLock();    		
			ReportStorage db = new ReportStorage(context);
			db.open();
			db.appendCrash(sessionRowId, jCrashInfo);
			db.close(); 									
			releaseLock();    		
    	}
    }
        
    // --------------------------------------------------------------------------------------------------------------
    // get / create the only class instance
    // --------------------------------------------------------------------------------------------------------------

	public static Analytics getInstance()
	{
		// Created on first call; the constructor also posts the first flush.
		if (instance == null)
			instance = new Analytics();

		return instance;
	}
				
    // --------------------------------------------------------------------------------------------------------------
    // Acquire and release the lock. Must be paired.
    // --------------------------------------------------------------------------------------------------------------

    public static boolean acquireLock() 
    {
        // Created on demand, so the lock also works before the constructor has run.
        if (dbSemaphore == null)
        	dbSemaphore = new Semaphore(1, true);

    	try 
    	{
            dbSemaphore.acquire();
                return true;
            
        } 
        catch (InterruptedException e) 
        {
            // Returns false without holding a permit.
            return false;
        }
    }

    public static boolean releaseLock() 
    {
        // With no semaphore there is nothing to release; the result is always true.
        if (dbSemaphore != null)
            dbSemaphore.release();
        
        return true;
    }		
}
