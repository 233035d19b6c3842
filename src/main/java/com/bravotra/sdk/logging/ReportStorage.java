/*
 * Stores analytics sessions in a SQLite table, one row each, holding the session metadata plus two
 * text columns with JSON arrays of log entries and crash entries. Callers construct it with a
 * Context, call open before any other method and close when done; each open builds a new helper.
 * insertReport creates a session row. appendLog and appendCrash read one row's array, add an entry
 * and write the whole text back. queryReports and deleteReport serve the sender that drains the
 * queue. The nested helper creates the table on first open.
 */
package com.bravotra.sdk.logging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportStorage 
{
	private ReportDbHelper dbHelper;
	private SQLiteDatabase database;
	private Context context = null;
	
	public ReportStorage(Context c)
	{
		context = c;
	}
	
	/* open/create the database */
	public final ReportStorage open() throws SQLException 
	{
		// With no context it returns null and leaves database unset, so that instance cannot run
		// queries.
		if (context == null)
			return null;
		
		dbHelper = new ReportDbHelper(context);
		// On the first open this runs the helper's onCreate, or onUpgrade when the version has
		// changed.
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	/* close the database */
	public final void close() 
	{	 
		// Does nothing if open never built a helper.
		if (dbHelper != null)
			dbHelper.close();
	}
	
	public final long insertReport(ReportSession session) 
	{
		session.prepare();
		
        /* create the data to be inserted into the table */
        ContentValues initialValues = new ContentValues();
        initialValues.put(ReportDbHelper.REPORT_SESSION_GUID, session.guid);
        initialValues.put(ReportDbHelper.REPORT_SESSION_START_TIME, session.startTime);
        initialValues.put(ReportDbHelper.REPORT_SESSION_UTC, session.utc);
        initialValues.put(ReportDbHelper.REPORT_SESSION_APP_ID, session.appId);
        initialValues.put(ReportDbHelper.REPORT_SESSION_APP_NAME, session.appName);
        initialValues.put(ReportDbHelper.REPORT_SESSION_APP_VER, session.appVersion);
        initialValues.put(ReportDbHelper.REPORT_SESSION_SDK_VER, session.sdkVersion);
        initialValues.put(ReportDbHelper.REPORT_SESSION_UA, session.userAgent);
        initialValues.put(ReportDbHelper.REPORT_SESSION_PLATFORM, session.platform);        
        initialValues.put(ReportDbHelper.LOGS_ARRAY, session.logs);
        initialValues.put(ReportDbHelper.CRASHES_ARRAY, session.crashes);        

        // Returns the new row id, or -1 if the insert fails, for example when a not-null column is
        // null.
        return database.insert(ReportDbHelper.REPORTS_TABLE_NAME, null, initialValues);
	}

	public final boolean deleteReport(long rowId) 
	{
        // The id is concatenated as a number; true only if at least one row was removed.
        return database.delete(ReportDbHelper.REPORTS_TABLE_NAME, ReportDbHelper.ROW_ID + "=" + rowId, null) > 0;
	}
	
	public final Cursor queryReports() 
	{
		Cursor c = null;
		try
		{
			// Returns every row with no ordering, so the sender sees rows in whatever order SQLite
			// yields.
			c = database.query(ReportDbHelper.REPORTS_TABLE_NAME, 
								new String[] { 
											   ReportDbHelper.REPORT_SESSION_GUID,
											   ReportDbHelper.REPORT_SESSION_START_TIME,
											   ReportDbHelper.REPORT_SESSION_UTC,
											   ReportDbHelper.REPORT_SESSION_APP_ID,
											   ReportDbHelper.REPORT_SESSION_APP_NAME,
											   ReportDbHelper.REPORT_SESSION_APP_VER,
											   ReportDbHelper.REPORT_SESSION_SDK_VER,
											   ReportDbHelper.REPORT_SESSION_UA,
											   ReportDbHelper.REPORT_SESSION_PLATFORM,
											   ReportDbHelper.LOGS_ARRAY,
											   ReportDbHelper.CRASHES_ARRAY,
											   ReportDbHelper.ROW_ID }, // columns
							null, // selection
							null, // selectionArgs
							null, // group by
							null, // having
							null, // order by
							null); // limit
							
		}
		catch(Exception e)
		{
			// Query errors are swallowed and the method returns null, which the flush treats as an
			// empty queue.
			e.getMessage();
		}
		
		return c; 
	}
	

	
	/**
	 * Appends one entry to a session's log array; false if the row is missing, the stored text is
	 * not a JSON array, or the update changes nothing.
	 */
	public final boolean appendLog(long rowId, JSONObject jsonLog) 
	{
		boolean ret = false;
		// Selects only the row whose id matches.
		Cursor c = database.query(ReportDbHelper.REPORTS_TABLE_NAME, 
				new String[] { 
							   ReportDbHelper.REPORT_SESSION_GUID,
							   ReportDbHelper.REPORT_SESSION_START_TIME,
							   ReportDbHelper.REPORT_SESSION_UTC,
							   ReportDbHelper.REPORT_SESSION_APP_ID,
							   ReportDbHelper.REPORT_SESSION_APP_NAME,
							   ReportDbHelper.REPORT_SESSION_APP_VER,
							   ReportDbHelper.REPORT_SESSION_SDK_VER,
							   ReportDbHelper.REPORT_SESSION_UA,
							   ReportDbHelper.REPORT_SESSION_PLATFORM,
							   ReportDbHelper.LOGS_ARRAY,
							   ReportDbHelper.CRASHES_ARRAY,
							   ReportDbHelper.ROW_ID }, // columns
			   ReportDbHelper.ROW_ID + "=" + rowId, // selection
			   null, // selectionArgs
			   null, // group by
			   null, // having
			   null); // order by
		if (c != null)
		{
			if (c.getCount() > 0 && c.moveToFirst())
			{
				int i = c.getColumnIndex(ReportDbHelper.LOGS_ARRAY);
				String logs = c.getString(i);
				// A null column starts a new array.
				if (logs == null)
					logs = "[]";
				try 
				{
					JSONArray arr = new JSONArray(logs);
					arr.put(jsonLog);
					ContentValues initialValues = new ContentValues();
        			initialValues.put(ReportDbHelper.LOGS_ARRAY, arr.toString());
        			// Read-modify-write of the whole array: two appends to one row that interleave
        			// here would lose one, which is why callers hold the lock around it.
        			if (database.update(ReportDbHelper.REPORTS_TABLE_NAME, initialValues, ReportDbHelper.ROW_ID + "=" + rowId, null) > 0)
        				ret = true;
        		}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}			
			c.close();
		}
				
        return ret;
	}
	
	/**
	 * Same steps as appendLog, applied to the crashes column.
	 */
	public final boolean appendCrash(long rowId, JSONObject jsonCrash) 
	{
		boolean ret = false;
		Cursor c = database.query(ReportDbHelper.REPORTS_TABLE_NAME, 
				new String[] { 
							   ReportDbHelper.REPORT_SESSION_GUID,
							   ReportDbHelper.REPORT_SESSION_START_TIME,
							   ReportDbHelper.REPORT_SESSION_UTC,
							   ReportDbHelper.REPORT_SESSION_APP_ID,
							   ReportDbHelper.REPORT_SESSION_APP_NAME,
							   ReportDbHelper.REPORT_SESSION_APP_VER,
							   ReportDbHelper.REPORT_SESSION_SDK_VER,
							   ReportDbHelper.REPORT_SESSION_UA,
							   ReportDbHelper.REPORT_SESSION_PLATFORM,
							   ReportDbHelper.LOGS_ARRAY,
							   ReportDbHelper.CRASHES_ARRAY,
							   ReportDbHelper.ROW_ID }, // columns
			   ReportDbHelper.ROW_ID + "=" + rowId, // selection
			   null, // selectionArgs
			   null, // group by
			   null, // having
			   null); // order by
		if (c != null)
		{
			if (c.getCount() > 0 && c.moveToFirst())
			{
				int i = c.getColumnIndex(ReportDbHelper.CRASHES_ARRAY);
				String crashes = c.getString(i);
				if (crashes == null)
					crashes = "[]";
				try 
				{
					JSONArray arr = new JSONArray(crashes);
					arr.put(jsonCrash);
					ContentValues initialValues = new ContentValues();
        			initialValues.put(ReportDbHelper.CRASHES_ARRAY, arr.toString());
        			if (database.update(ReportDbHelper.REPORTS_TABLE_NAME, initialValues, ReportDbHelper.ROW_ID + "=" + rowId, null) > 0)
        				ret = true;
        		}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}			
			c.close();
		}
				
        return ret;
	}

	
	/**
	 * Owns the schema; columns are named by the constants below.
	 */
	private static final class ReportDbHelper extends SQLiteOpenHelper 
	{		
		private static final String REPORTS_DATABASE_NAME = "reports12_db";
		/**
		 * Raising this value runs onUpgrade, which wipes the queue.
		 */
		private static final int DATABASE_VERSION = 1;
					
		private static final String REPORTS_TABLE_NAME = "reports12_queue";
		
		private static final String ROW_ID = "_id";
		
		// session info
		public static final String REPORT_SESSION_GUID = "report_session_GUID";
		public static final String REPORT_SESSION_START_TIME = "report_session_START_TIME";
		public static final String REPORT_SESSION_UTC = "report_session_UTC";
		public static final String REPORT_SESSION_APP_ID = "report_session_APP_ID";
		public static final String REPORT_SESSION_APP_NAME = "report_session_APP_NAME";	
		public static final String REPORT_SESSION_APP_VER = "report_session_APP_VER";	
		public static final String REPORT_SESSION_SDK_VER = "report_session_SDK_VER";
		public static final String REPORT_SESSION_UA = "report_session_UA";
		public static final String REPORT_SESSION_PLATFORM = "report_session_PLATFORM";
		
		// reports
		private static final String LOGS_ARRAY = "logs_array";
		private static final String CRASHES_ARRAY = "crashes_array";
		
					        
		ReportDbHelper(Context context) 
		{
			super(context, REPORTS_DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) 
		{									
			StringBuilder sb = new StringBuilder();
			sb.append( "create table ");		sb.append( REPORTS_TABLE_NAME);							sb.append(" (");
			// Autoincrement keeps ids of deleted rows from being reused, so a delete by id cannot
			// hit a newer session.
			sb.append( ROW_ID);				sb.append( " integer primary key autoincrement, ");
											sb.append( REPORT_SESSION_GUID);		sb.append( " text not null,");
											sb.append( REPORT_SESSION_START_TIME);	sb.append( " text not null,");
											sb.append( REPORT_SESSION_UTC);			sb.append( " long,");
											sb.append( REPORT_SESSION_APP_ID);		sb.append( " text not null,");
											sb.append( REPORT_SESSION_APP_NAME);	sb.append( " text not null,");
											sb.append( REPORT_SESSION_APP_VER);		sb.append( " text not null,");
											sb.append( REPORT_SESSION_SDK_VER);		sb.append( " text not null,");
											sb.append( REPORT_SESSION_UA);			sb.append( " text not null,");
											sb.append( REPORT_SESSION_PLATFORM);	sb.append( " text not null,");
											// Both arrays are declared not null, so insertReport
											// fails unless the session supplies both.
											sb.append( LOGS_ARRAY);		sb.append( " text not null,");
											sb.append( CRASHES_ARRAY);		sb.append( " text not null");
			sb.append( ");");
				
			db.execSQL(sb.toString());
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any queued reports are discarded and the table is rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS "+ REPORTS_TABLE_NAME);
			onCreate(db);
		}	
	}

}
