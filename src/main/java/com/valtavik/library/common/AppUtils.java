/*
 * Static helpers for the games: Crashlytics logging, Play Store links and launching, a feedback
 * mail, install-time and version lookup, a duration formatter, device checks and share-target
 * detection. Install time lives in the default shared preferences under "installValue". The first
 * getInstallTime call writes it, and getDaysSinceInstall depends on that. Several methods that
 * start activities or read package data catch their failures and fall back to a log line, a toast,
 * -1, an empty string or false, while sendMail, isNetworkConnected and the share-target checks let
 * exceptions reach the caller.
 */
package com.valtavik.library.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valtavik.library.common.gdriveadapter.PlayServicesInfo;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.plus.PlusShare;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The DefaultLocale suppression covers the locale-less toLowerCase call in shareToGooglePlus.
 */
@SuppressLint("DefaultLocale")
public final class AppUtils {
	
	/**
	 * Lowercase substrings naming preferred share destinations by package or activity name; the
	 * static block fills the list once at class load, and the list stays public and mutable.
	 */
	public static List<String> shareTargets = new ArrayList<String>();
	
	static {
		shareTargets.add("facebook");
		shareTargets.add("com.google.android.libraries.social.gateway.gatewayactivity");
		shareTargets.add("com.google.android.apps.plus");
		shareTargets.add("twitter");
		shareTargets.add("mail");
	}
	
	/**
	 * Return the app name
	 */
	public static String getAppName(final Context context) {
		// labelRes is 0 when the manifest label is a literal string rather than a resource, and
		// nonLocalizedLabel then holds the text; otherwise the resource is resolved for the
		// current locale.
		final ApplicationInfo applicationInfo = context.getApplicationInfo();
	    final int stringId = applicationInfo.labelRes;
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}
	
	
	public static String getPolicyUrl(final String game) {
		return "file:///android_asset/policy/" + game + "/policy.html";
	}
	
	
	/**
	 * Each line of a multi-line message becomes its own Crashlytics log entry; a null message is
	 * ignored, and a failure on one line is logged locally without stopping the next.
	 */
	public static void logCrashLines(final String message) {
		if(message != null) {
			for(final String oneLine : message.split("\n")) {
				try {
					Crashlytics.a(oneLine);
				} catch(final Exception e) { Log.e("BelAU", "Cannot log crash data for crashLitics", e); }
			}
		}
	}
	
	
	/**
	 * A null value is skipped, so nothing is sent for that key on this call.
	 */
	public static void logCrashKey(final String key, final String value) {
		if(value != null) {
			try {
				Crashlytics.setString(key, value);
			} catch(final Exception e) { Log.e("BelAU", "Cannot log crash data for  crashLitics", e); }
		}
	}
	
	
	/**
	 * Writes the throwable to logcat, then reports it to Crashlytics as a non-fatal exception; a
	 * reporting failure is caught and only logged.
	 */
	public static void logException(final Throwable error) {
		Log.e("Error", error.getMessage(), error);
		try {
			Crashlytics.logException(error);
		} catch(final Exception e) { Log.e("BelAU", "Cannot log crash data for firebase", e); }
	}
	
	
	/**
	 * The market: scheme only resolves where a store app handles it; openMarket covers the case
	 * where none does.
	 */
	public static String getBeloteMarketUrl(final Context context) {
		checkGameApplication(context);
		return "market://details?id=com.valtavik.adless.belote";
	}
	
	
	public static String getTaMarketUrl(final Context context) {
		checkGameApplication(context);
		return "market://details?id=com.valtavik.ta";
	}
	
	
	public static String getSolitaireMarketUrl(final Context context) {
		checkGameApplication(context);
		return "market://details?id=com.valtavik.solitaire";
	}
	
	
	public static String getAdlessSolitaireMarketUrl(final Context context) {
		checkGameApplication(context);
		return "market://details?id=com.valtavik.adless.solitaire";
	}
	
	
	public static String getPresidentMarketUrl(final Context context) {
		checkGameApplication(context);
		return "market://details?id=com.valtavik.president";
	}
	
	
	public static String getAdlessMarketUrl(final Activity activity) {
		try {
			// Inserts ".adless" after the prefix, e.g. com.valtavik.solitaire becomes
			// com.valtavik.adless.solitaire; replace() rewrites every occurrence, not only the
			// first.
			final String packageName = activity.getPackageName().replace("com.valtavik", "com.valtavik.adless");
			checkGameApplication(activity);
			return "market://details?id=" + packageName;
		} catch(final Exception e) {
			Log.e("ActionUtils", ">>> Error getting adless app url", e);
			return "";
		}
	}
	
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK starts the store in its own task; any exception, such as no activity
	 * handling the URL, is logged and shown as a short toast instead of propagating.
	 */
	public static void openMarket(final Activity activity, final String url) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch(final Exception e) {
			Log.e("ActionUtils", "Cannot go to market", e);
			Toast.makeText(activity, R.string.errorOpeningMarket, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Offers a chooser of apps that accept ACTION_SEND text/plain, prefilled with a fixed
	 * recipient, the app name as subject and the given text; nothing is caught here, so a failure
	 * to start reaches the caller.
	 */
	public static void sendMail(final Activity activity, final CharSequence text) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(Intent.createChooser(emailIntent, activity.getText(R.string.pref_debug_send_mail)));
	}
	
	
	public static long getInstallTime(final Context context) {
		// The application context makes the default preferences file the same whichever activity
		// calls.
		final Context realContext = context.getApplicationContext();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(realContext);
		// -1 marks a missing value; on that first call the current time is stored both as install
		// time and as lastVersionTS, and apply() writes asynchronously while the value is returned
		// at once.
		long installTime = prefs.getLong("installValue", -1);
		if(installTime == -1) {
			// First call: record the current time as install time
			installTime = (new Date()).getTime();
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("installValue", installTime);
			editor.putLong("lastVersionTS", installTime);
			editor.apply();
		}
		return installTime;
	}
	
	
	/**
	 * Returns -1 when the package lookup fails, so callers must treat a negative code as unknown.
	 */
	public static int getVersionCode(final Activity activity) {
		try {
			final PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return pinfo.versionCode;
		} catch (final Exception e) { 
			Log.e("Belote", "Cannot get application version : " + e.getMessage());
			return -1;
		}
	}
	
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVersionName(final Activity activity) {
		try {
			final PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return pinfo.versionName;
		} catch (final Exception e) { 
			Log.e("Belote", "Cannot get application version : " + e.getMessage());
			return "";
		}
	}
	
	
	/**
	 * Return the number of days since the application installation
	 * @param context the application current context
	 * @return the days since installation
	 */
	public static int getDaysSinceInstall(final Context context) {
		// Whole days by integer division of elapsed milliseconds by 86,400,000: 36 hours after
		// install gives 1, 23 hours gives 0, and a first-ever call records now and so returns 0.
		return (int) ((new Date().getTime() - getInstallTime(context)) / (1000 * 60 * 60 * 24));
	}

	
	private static boolean checkGameApplication(final Context context) {
		try {
			if(context.getApplicationContext() instanceof AbstractGameApplication) {
				context.getApplicationContext();
				return false;
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Needs an API level above 8, available Play services and a manufacturer name without
	 * "Amazon"; any Throwable, including a class missing at runtime, yields false.
	 */
	public static boolean isMarketSupported(final Activity activity) {
		try {
			return Build.VERSION.SDK_INT > 8 && PlayServicesInfo.isAvailable(activity)
					&& !Build.MANUFACTURER.contains("Amazon");
		} catch (final Throwable error) { 
			return false; 
		}
	}
	
	
	/**
	 * Only the Wi-Fi and mobile types are checked; getNetworkInfo returns null when the device
	 * lacks that network, which counts as not connected.
	 */
	public static boolean isNetworkConnected(final Activity activity) {
		final ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		final NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
	}
	
	
	/**
	 * Returns the https store page for the application package, which a browser can open when no
	 * app handles the market: scheme.
	 */
	public static String getPlayStoreUrl(final Activity activity) {
		checkGameApplication(activity);
		return "https://play.google.com/store/apps/details?id=" + activity.getApplication().getPackageName();
	}
	
	
	public static boolean isActivityDestroyed(final Activity activity) {
		// isDestroyed exists from API 17; older devices always get false, with no isFinishing
		// fallback as in CompatUtils.isActivityFinished.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return activity.isDestroyed();
		} else {
			return false;
		}
	}

	
	public static String formatDuration(final Context context, final long durationMs) {
		
		// Appends only the non-zero parts, each followed by its localized suffix and a space.
		// Example: 90,061,000 ms is 90,061 s, giving 1 day with 3,661 s left, then 1 hour with 61
		// s left, then 1 minute with 1 s left, so all four parts appear.
		final StringBuilder result = new StringBuilder();
		// The division drops any part of a second.
		int duration = (int) (durationMs / 1000);
		
		int days = 0;
		int hours = 0;
		int mins = 0;
		
		days = duration / (24 * 3600);
		if(days > 0) {
			result.append(days);
			result.append(context.getString(R.string.statsDays));
			result.append(" ");
			duration -= days * 3600 * 24;
		}
		
		hours = duration / 3600;
		if(hours > 0) {
			result.append(hours);
			result.append(context.getString(R.string.statsHours));
			result.append(" ");
			duration -= hours * 3600;
		}
		mins = duration / 60;
		if(mins > 0) {
			result.append(mins);
			result.append(context.getString(R.string.statsMinutes));
			result.append(" ");
			duration -= mins * 60;
		}
		// Seconds appear when some remain or when nothing else was printed, so a duration under
		// one second shows as 1 second and the result is never empty; an exact 120,000 ms gives
		// only the minutes part with its trailing space.
		if(duration > 0 || days + hours + mins == 0) {
			result.append(days + hours + mins == 0 && duration == 0 ? 1 : duration);
			result.append(context.getString(R.string.statsSeconds));
		}
		
		return result.toString();
	}
	

	// -------------------------------------------------------------------------
	// SHARE
	// -------------------------------------------------------------------------
	
	private static boolean isPackageInstalled(final String targetPackage, final Context context) {
		// getPackageInfo succeeding means installed, and NameNotFoundException means absent; other
		// exceptions propagate.
		final PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	
	
	/**
	 * Share directly the message to google plus
	 * @param activity the current activity
	 * @param text the text to share
	 * @param file the uri of the file in cache to display as image
	 * @return true if the share activity was started, false otherwise
	 */
	public static boolean shareToGooglePlus(final Activity activity, final CharSequence text, final Uri file) {
		try {
			// Shares only when the Google+ package is installed; otherwise, or when any exception
			// is caught and logged verbosely, the method returns false.
			if(isPackageInstalled("com.google.android.apps.plus", activity)) {
				final PlusShare.Builder builder = new PlusShare.Builder(activity);
				builder.setText(text);
				final Intent result = builder.getIntent();
				if(file != null) {
					final String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
					final MimeTypeMap mime = MimeTypeMap.getSingleton();
					final String type = mime.getMimeTypeFromExtension(extension.toLowerCase());
					builder.a("image/*").a(file);
					System.out.println(">>> FileImage : " + file + "\n -- " + type);
				} else {
					builder.a("text/plain");
				}
				// true only means the activity was started, not that anything was posted.
				activity.startActivity(result);
				return true;
			}
		} catch(final Exception e) {
			Log.v("ActionUtils", "Exception while sending share data : " + e.getMessage());
		}
		return false;
	}

	
	/**
	 * Return whether facebook is available for mobile sharing
	 * @param activity the current activity
	 * @return true if facebook is installed
	 */
	public static boolean hasFacebookShareTarget(final Activity activity) {
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		// Lists every activity that accepts a plain-text ACTION_SEND and tests for "facebook" in
		// its lowercased package or class name; the first match returns true.
		final List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		if(!resInfos.isEmpty()) {
			for(ResolveInfo resInfo : resInfos) {
				
				if(resInfo.activityInfo.packageName.toLowerCase(LocaleHelper.getLocale(activity)).contains("facebook") ||
						resInfo.activityInfo.name.toLowerCase(LocaleHelper.getLocale(activity)).contains("facebook")) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Return whether twitter is available for mobile sharing
	 * @param activity the current activity
	 * @return true if twitter is installed
	 */
	public static boolean hasTwitterShareTarget(final Activity activity) {
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		// Same lookup as hasFacebookShareTarget, with "twitter" as the substring.
		final List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
		if(!resInfos.isEmpty()) {
			for(ResolveInfo resInfo : resInfos) {
				
				if(resInfo.activityInfo.packageName.toLowerCase(LocaleHelper.getLocale(activity)).contains("twitter") ||
						resInfo.activityInfo.name.toLowerCase(LocaleHelper.getLocale(activity)).contains("twitter")) {
					return true;
				}
			}
		}
		return false;
	} 
}
