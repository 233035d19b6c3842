package com.valtavik.library.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valtavik.library.common.AbstractGameApplication;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base for adapters that hold one writable and one readable SQLite handle. Both are opened lazily
 * through isDatabaseReady and released by close().
 */
public abstract class AbstractDbAdapter {
	
	/** The writable and readable databases */
	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;

	protected final Object lock = new Object();
	
	/** The app context */
	protected final Context context;
	
	/**
	 * Base constructor
	 * @param context the app's context
	 */
	protected AbstractDbAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Check that databases are open and if missing open them
	 * @param helper an already created helper, null if must be created if needed
	 * @param sameThread true if the writable database is needed
	 * @return true if the database is ready
	 */
	protected final boolean isDatabaseReady(SQLiteOpenHelper helper, boolean sameThread) {
		// Returns true without opening anything when the requested handle is already open.
		// Otherwise it opens only the missing handle. Any exception is logged and reported as
		// false.
		try {
			
			//create if opener isn't created
			if (helper == null) {
				helper = createOpenHelper();
			}
			
			SQLiteDatabase db = null;
			
			//try to get if needed
			try { 
				// getDatabase throws when nothing is open yet. That case is swallowed so db stays
				// null and the open branches below run.
				db = getDatabase(sameThread);

			} catch (IllegalStateException e) { }

			if (db != null && db.isOpen()) {
				return true;
			}

			//open a readable one if needed
			if (!sameThread && (readableDb == null || !readableDb.isOpen())) {
				return openReadable(helper);
			}

			//or open a writable synchronously
			if (sameThread && (writableDb == null || !writableDb.isOpen())) {
				return openWritable(helper);
			}

			return false;
		} catch (Exception e) {
			Log.e("AbsDbAdapter", "Cannot check data base ready ", e);
		}

		return false;
	}



	private boolean openWritable(SQLiteOpenHelper helper) {
		try {
			writableDb = helper.getWritableDatabase();
			return true;
		} catch (Exception e) {
			Log.e("AbsDbAdapter", "Cannot open writable database", e);
			return false;
		}
	}

	private boolean openReadable(SQLiteOpenHelper helper) {
		try {
			readableDb = helper.getReadableDatabase();
			return true;
		} catch (Exception e) {
			Log.e("AbsDbAdapter", "Cannot open readable database", e);
			return false;
		}
	}

	/**
	 * A true sameThread requires the writable handle. Otherwise the readable handle is preferred
	 * and the writable one is the fallback. Handles are returned even when closed, so callers
	 * check isOpen().
	 */
	protected final SQLiteDatabase getDatabase(boolean sameThread) throws IllegalStateException {
		if (sameThread) {
			if (writableDb == null) {
				throw new IllegalStateException("Write database not open");
			} else {
				return writableDb;
			}

		} else {
			if (readableDb != null) {
				return readableDb;
			} else if (writableDb != null) {
				return writableDb;
			} else {
				throw new IllegalStateException("Databases not open");
			}
		}
	}
	
	
	/**
	 * Returns null when the application is not an AbstractGameApplication, so callers must handle
	 * a missing executor.
	 */
	protected final ThreadPoolExecutor getExecutor() {
		if (context != null && context.getApplicationContext() instanceof AbstractGameApplication) {
			return ((AbstractGameApplication)context.getApplicationContext()).getExecutor();
		} else {
			return null;
		}
	}
	
	/**
	 * Create the openner helper
	 * @return the app openner helper
	 */
	protected abstract SQLiteOpenHelper createOpenHelper();

	/**
	 * A handle is nulled only if it was still open. A closed but non-null handle stays set, and
	 * isDatabaseReady reopens it through its isOpen checks.
	 */
	public final void close() {
		if (writableDb != null && writableDb.isOpen()) {
			writableDb.close();
			writableDb = null;
		}
		if (readableDb != null && readableDb.isOpen()) {
			readableDb.close();
			readableDb = null;
		}
	}
	
}
