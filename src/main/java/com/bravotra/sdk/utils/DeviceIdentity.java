/*
 * Keeps a process-wide device id, taken from the advertising id and cached in the default shared
 * preferences, along with report flags read from the same preferences. The first getInstance call
 * loads any cached id, starts a background fetch when the cache was not written today, and scans
 * the network interfaces for an address. requestDeviceId answers from memory first, then from
 * preferences, and only otherwise waits for a fetch. Each finished fetch calls back first and then
 * stores a non-empty result with the current time.
 */
package com.bravotra.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class DeviceIdentity {
	/**
	 * These static fields are shared by every caller, and deviceId stays empty until a cached or
	 * fetched value arrives.
	 */
	private static String deviceId = "";
	private static String packageName = "";
	private static String ipAddress = "";

	private static DeviceIdentity instance;

	/**
	 * These are preference keys; the timestamp stored under lastUpdatedKey decides whether the
	 * constructor fetches again.
	 */
	private static String deviceIdKey = "AndroidDeviceId";
	private static String lastUpdatedKey = "LastUpdated";
	private static String eventGroupsKey = "prefReportEventGroups1";
	private static String crashEventsKey = "prefReportCrashEvents";
	private static String dmpEventsKey = "prefReportDMPEvents";

	private DeviceIdentity(Context context) {
		packageName = context.getPackageName();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String cachedDeviceId = preferences.getString(deviceIdKey, "");

		if (!cachedDeviceId.isEmpty()) {
			DeviceIdentity.deviceId = cachedDeviceId;
		}

		long lastUpdated = preferences.getLong(lastUpdatedKey, 0);

		// A zero timestamp means no id was ever stored, and a timestamp from an earlier day also
		// triggers a fetch; the cached id stays in use until that fetch finishes.
		if (lastUpdated == 0 || !DateUtils.isToday(lastUpdated)) {
			// With a null listener the result is only stored, not delivered.
			new AdvertisingIdTask(context, null).execute();
		}

		resolveIpAddress();
	}

	/**
	 * Later calls return the first instance and ignore their context.
	 */
	public static DeviceIdentity getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIdentity(context);
		}
		return instance;
	}

	/**
	 * The listener is called at once when an id is in memory or in preferences. Otherwise it is
	 * called later on the main thread from onPostExecute, possibly with an empty string if the
	 * fetch failed.
	 */
	public final void requestDeviceId(Context context, DeviceIdCallback listener) {
		if (deviceId != null && !deviceId.isEmpty()) {
			listener.onDeviceId(deviceId);
		} else {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

			String cachedDeviceId = preferences.getString(deviceIdKey, "");

			if (!cachedDeviceId.isEmpty()) {
				DeviceIdentity.deviceId = cachedDeviceId;
				listener.onDeviceId(deviceId);
			} else {
				new AdvertisingIdTask(context, listener).execute();
			}
		}
	}

	/**
	 * Null or empty ids are ignored, so a failed fetch neither clears the cached id nor moves its
	 * timestamp; apply writes in the background.
	 */
	static void storeDeviceId(Context context, String deviceId) {
		if (deviceId != null && !deviceId.isEmpty()) {
			DeviceIdentity.deviceId = deviceId;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(deviceIdKey, deviceId);
			editor.putLong(lastUpdatedKey, System.currentTimeMillis());
			editor.apply();
		}
	}

	/**
	 * Walks every address of every interface, and each later non-loopback IPv4 address overwrites
	 * the one before, so the last one found wins.
	 */
	private static void resolveIpAddress() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addr = Collections.list(intf.getInetAddresses());
				for (InetAddress next : addr) {
					if (!next.isLoopbackAddress()) {
						String address = next.getHostAddress();

						// only IPv4 addresses are kept
						if (address.indexOf(':') < 0) {
							ipAddress = address;
						}
					}
				}
			}
		} catch (Exception e) {
			// lookup failed; the previous address is kept
		} catch (Throwable e) {
			// lookup failed; the previous address is kept
		}
	}

	public static String getDeviceId() {
		return deviceId;
	}

	/**
	 * Groups are stored as a JSON array of strings. A missing key reads as an empty array and
	 * gives an empty set, and repeated entries collapse into one.
	 */
	public static Set<String> getEventGroups(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		Set<String> eventGroups = new HashSet<>();

		String eventGroupValue = preferences.getString(eventGroupsKey, "[]");

		JSONArray eventGroupArray = null;
		try {
			eventGroupArray = new JSONArray(eventGroupValue);
			for (int i = 0, count = eventGroupArray.length(); i < count; i++) {
				eventGroups.add(eventGroupArray.getString(i));
			}
		} catch (JSONException e) {
			// malformed value: the groups read so far are returned
		}

		return eventGroups;

	}

	/**
	 * Both flags default to false when they were never written.
	 */
	public static boolean isCrashReportingEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(crashEventsKey, false);
	}

	public static boolean isDmpEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dmpEventsKey, false);
	}

	/**
	 * This is an inner, non-static task, so it can only be created from an instance; the fetch
	 * runs off the main thread and the result is handled on it.
	 */
	final class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
		Context context;
		DeviceIdCallback listener;

		AdvertisingIdTask(Context context, DeviceIdCallback listener) {
			this.context = context;
			this.listener = listener;
		}

		@Override
		protected final String doInBackground(Void[] params) {
			return fetchAdvertisingId();
		}

		@Override
		protected final void onPostExecute(String result) {
			// The listener runs before the store, so the caller sees the result even when it is
			// empty and will not be stored.
			if (listener != null) {
				listener.onDeviceId(result);
			}

			storeDeviceId(context, result);
		}

		private String fetchAdvertisingId() {
			String googlePlay = "";
			String googlePlayClass = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
			String googlePlayMethod = "getAdvertisingIdInfo";
			try {
				// The advertising client is found by reflection, so when the library is absent the
				// catch blocks run and an empty string is returned. The method is static, hence
				// the null receiver.
				Class client = Class.forName(googlePlayClass);
				Method method = client.getDeclaredMethod(googlePlayMethod, Context.class);
				Object info = method.invoke(null, context);
				// the id is read from between the braces of the info's string form
				String infoString = info.toString();
				infoString = infoString.substring(infoString.indexOf("{") + 1);
				googlePlay = infoString.substring(0, infoString.indexOf("}"));

			} catch (Exception e) {
				Log.d("", "google play error");
			} catch (Throwable e) {
				if (e.getMessage() != null) {
					Log.d("", "google play throwable " + e.getMessage());
				} else {
					Log.d("", "google play throwable");
				}
			}

			return googlePlay;
		}
	}

	public interface DeviceIdCallback {
		void onDeviceId(String deviceId);
	}
}
