/*
 * Builds a plain-text debug report and appends it to a StringBuilder the caller owns, framed by
 * separator lines. It gathers the app name and version, ad counters, build and device fields,
 * install time, two preferences, display and card sizes, the Play Services status and screen
 * density. The version helpers are shared with the report and can also be called on their own, and
 * a small formatter renders a timestamp as day and month.
 */
package com.valtavik.solitaire.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.solitaire.base.R;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ReportUtils {

	public static void appendDebugReport(final Activity act, final StringBuilder report) {

		report.append("\n\n-------------------------------------------------\n\n");

		report.append(act.getString(R.string.app_name));
		report.append(" - ").append(getVersionName(act));
		// The version code follows "_B" and is -1 when the package lookup fails, so a failed
		// lookup shows as "_B-1" after an empty version name.
		report.append("_B").append(getVersionCode(act));
		report.append(" -- ").append(AdsManager.getInterstitialCounter()).append('&').append(AdsManager.getLoadCounter()).append("--\n");
		report.append("Android version : ").append(android.os.Build.VERSION.SDK_INT).append('\n');
		report.append("Version release : ").append(android.os.Build.VERSION.RELEASE).append('\n');
		report.append("Manufacturer : ").append(android.os.Build.MANUFACTURER).append('\n');
		report.append("Device : ").append(android.os.Build.DEVICE).append(" -\n");
		report.append("Model : ").append(android.os.Build.MODEL).append('\n');
		final long instime = AppUtils.getInstallTime(act);
		report.append("Long : ").append(instime).append('\n');

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext());
		report.append("LastGameId : ").append(prefs.getString("lastGameId_", "-")).append('\n');
		report.append("ShowCards : ").append(prefs.getBoolean("debugOpponents", false)).append('\n');

		final Display d = act.getWindowManager().getDefaultDisplay();
		final Point size = CompatUtils.getDisplaySize(d);
		report.append("P-ID : ").append(android.os.Build.ID).append('\n');
		report.append("Display : ").append(size.x).append('x').append(size.y).append('\n');

		// getDimensionPixelSize gives whole pixels for the current screen, so these values vary
		// with density.
		final int wDP = act.getResources().getDimensionPixelSize(R.dimen.card_width);
		final int hDP = act.getResources().getDimensionPixelSize(R.dimen.card_height);
		report.append("CardSize : ").append(wDP).append('x').append(hDP).append('\n');

		// -999 remains when the Play Services call throws; Throwable is caught so errors as well
		// as exceptions leave the report intact.
		int gpAvailability = -999;
		try {
			gpAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act.getApplicationContext());
		} catch (final Throwable e) {
			// Do nothing
		}
		report.append("PlayServicesAvailability : ").append(gpAvailability).append('\n');

		final DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		report.append("Density ").append(metrics.density).append('\n');
		report.append("Density dpi ").append(metrics.densityDpi).append('\n');

		report.append("\n\n-------------------------------------------------\n");
	}

	/**
	 * Returns an empty string instead of failing when the package info cannot be found.
	 */
	public static String getVersionName(final Activity act) {
		try {
			return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("Belote", "Cannot get application version : " + e.getMessage());
		}
		return "";
	}

	public static int getVersionCode(final Activity act) {
		try {
			return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("Belote", "Cannot get application version : " + e.getMessage());
		}
		return -1;
	}

	/**
	 * English locales get month before day, all others day before month; the year is left out and
	 * the default time zone applies.
	 */
	public static String formatDate(final long ts) {
		final String lang = Locale.getDefault().getLanguage();
		String sdPattern = "dd/MM";
		if ("en".equals(lang)) {
			sdPattern = "MM/dd";
		}
		final DateFormat sd = new SimpleDateFormat(sdPattern);
		return sd.format(new Date(ts));
	}
}
