package com.valtavik.library.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class CompatUtils {
	
	/**
	 * Allow to get the device system language using the right API
	 * depending on the device used
	 * @param config the system string configuration
	 * @return the current default application locale
	 */
	public static Locale getLocale(final Configuration config) {
		try {
			// Configuration.getLocales exists from API 24; older devices and failures fall back to
			// the deprecated locale field.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				return config.getLocales().get(0);
			}
		} catch(final Exception err) {
			Log.e("CompUtils", "Cannot get locale", err);
		}
		return config.locale;
	}
	
	/**
	 * Return the UTF8 charset
	 * @return the UTF8 charset
	 */
	public static Charset getUtf8Charset() {
		try {
			// StandardCharsets is used from API 19; earlier releases look the charset up by name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				return StandardCharsets.UTF_8;
			}
		} catch(final Exception err) {
			Log.e("CompUtils", "Cannot set locale", err);
		}
		return Charset.forName("UTF-8");
	}
	
	/**
	 * Check whether the activity is finished or not
	 * @param activity the activity to check
	 * @return true if the activity is not being used, false otherwise
	 */
	public static boolean isActivityFinished(final Activity activity) {
		try {
			// From API 17 the destroyed state decides; below that, or on failure, isFinishing
			// does.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				return activity.isDestroyed();
			}
		} catch (final Exception e) {
			Log.e("CompUtils", "isActivityFinished : ", e);
		}
		return activity.isFinishing();
	}
}
