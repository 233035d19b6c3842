/*
 * Wraps the previous uncaught-exception handler. On the thread named "main" it records the current
 * thread name as a Crashlytics key and then passes the exception to the wrapped handler, or throws
 * if none was given. On other threads, errors whose message mentions Chartboost, errors from
 * AdWorker threads and errors from Amazon ad classes are reported as non-fatal and swallowed. Any
 * other background exception is neither logged nor forwarded.
 */
package com.valtavik.library.common;

import android.annotation.SuppressLint;
import android.util.Log;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	

	private Thread.UncaughtExceptionHandler defaultHandler;
	
	/**
	 * Wraps the given handler
	 * @param handler the handler receiving exceptions of the main thread
	 */
	public CrashHandler(final Thread.UncaughtExceptionHandler handler) {
		defaultHandler = handler;
	}

	@Override @SuppressLint("DefaultLocale") 
	public final void uncaughtException(final Thread thread, final Throwable ex) {
		if("main".equals(thread.getName())) {
			if(defaultHandler != null) {
				try {
					AppUtils.logCrashKey("THREAD NAME", Thread.currentThread().getName());
				} catch(final Exception e) {}
				
				defaultHandler.uncaughtException(thread, ex);
			} else {
				throw new RuntimeException("No default uncaught exception handler.", ex);
			}
		} else {
			if(ex.getMessage() != null && ex.getMessage().contains("Chartboost")) {
				Log.w("ADMOB", "Chartboost error", ex);
				AppUtils.logException(new Exception("[SILENT] Chartboost error : " + ex.getMessage(), ex));
			} else if(thread.getName().toLowerCase().startsWith("adworker")) { // ADMOB
				Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
				AppUtils.logException(new Exception("[SILENT] admob error", ex));
			} else if(isAmazonException(ex)) {
				Log.w("AMAZON", "Amazon ADS thrown an exception.", ex);
				AppUtils.logException(new Exception("[SILENT] Amazon error : ", ex));
			}
		}
	}

	
	/**
	 * Checks the top three stack frames for a class in com.amazon.device.ads; when there are fewer
	 * frames, the index error for each missing position is caught and logged.
	 */
	private static boolean isAmazonException(final Throwable error) {
		if(error.getStackTrace() != null) {
			for(int nb = 0; nb < 3; nb++) {
				try {
					if(error.getStackTrace()[nb].getClassName().startsWith("com.amazon.device.ads")) {
						return true;
					}
				} catch(final Throwable e) {
					Log.w("ErrorHandler", "Cannot get stack element", e);
				}
			}
		}
		return false;
	}
}
