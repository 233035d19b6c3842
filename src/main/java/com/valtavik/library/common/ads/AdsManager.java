/*
 * Static facade that routes ad requests from activities to one registered AdProvider, and keeps
 * the shared pacing state that decides when banners refresh and when interstitials may appear.
 * init must run first; until a provider is set, most calls log a warning and return a neutral
 * value. Lifecycle calls toggle a paused flag that blocks loading and showing. Counters and the
 * last interstitial time survive restarts through default shared preferences: saveCounters writes
 * them and loadState reads them back. Timestamps use -1 to mean never, and every cooldown check
 * treats that as already expired.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so this state is shared by every activity in the process.
 */
public final class AdsManager {
	static final String ACTIVITY_TAG = "Ads";

	/**
	 * Set by onPause and cleared by onStart and onResume; while true, loading, showing and
	 * creating ads are refused.
	 */
	private static boolean paused;
	private static boolean disabled;
	/**
	 * Banner refresh time in milliseconds; -1 makes isRefreshDue and isShortRefreshDue true at
	 * once.
	 */
	private static long lastRefreshTime = -1;

	private static boolean npaForced;

	private static int loadCounter;
	private static int interstitialCounter;
	private static long lastInterstitialTime = -1;
	private static long lastLoadTime = -1;
	/**
	 * Last show time per low-priority source, read by canShowLowPriority and cleared by reset.
	 */
	private static Map<String, Long> lowPriorityTimes = new HashMap<>();
	private static long lastPromptTime = -1;

	private static AdsConfig config;
	private static AdProvider adProvider;

	/**
	 * When true, isUsingNpa returns false without reading preferences.
	 */
	public static boolean skipNpaCheck = false;
	/**
	 * Views registered through addAdView; destroyAllAds destroys and forgets all of them.
	 */
	private static List<AdView> adViews = new ArrayList<>();

	/**
	 * Returns false when there is no active network or when any exception is thrown while asking,
	 * so a failed check counts as offline.
	 */
	public static boolean isConnected(Activity activity) {
		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return (activeNetwork != null) && activeNetwork.isConnected();
		} catch (Exception e) {
			Log.e(ACTIVITY_TAG, "Cannot check internet connectivity", e);
			return false;
		}
	}

	public static void addAdView(AdView adView) {
		adViews.add(adView);
	}

	public static void removeAdView(AdView adView) {
		adViews.remove(adView);
	}

	public static boolean hasAds() {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager  (hasAds) !!");
			return false;
		}
		return adProvider.hasAds();
	}

	public static void checkConsent(Activity activity, AdConsentCallbacks listener, boolean testMode, boolean tagForUnderAgeOfConsent) {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager  (checkConsentInformation) !!");
			return;
		}
		adProvider.checkConsentInformation(activity, listener, testMode, tagForUnderAgeOfConsent);
	}

	/**
	 * A missing "useNPA" entry reads as "-1", so true means no consent choice has been stored;
	 * ConsentDialog.storeNpaChoice writes "0" or "1". A read failure returns false, which callers
	 * take as a choice being present.
	 */
	public static final boolean isNpaUnset(Context ctx) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
			String npa = prefs.getString("useNPA", "-1");
			return npa.equals("-1");
		} catch (Exception e) {
			Log.e(ACTIVITY_TAG, "Cannot get NPA param", e);
			return false;
		}
	}

	/**
	 * Only the stored value "1" means non-personalized ads; "0", an unset "-1" or a read error all
	 * give false.
	 */
	public static boolean isUsingNpa(Context ctx) {
		boolean npa = false;
		if (!skipNpaCheck) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
				String npaValue = prefs.getString("useNPA", "-1");
				npa = npaValue.equals("1");
			} catch (Exception e) {
				Log.e(ACTIVITY_TAG, "Cannot get NPA param", e);
				return false;
			}
		}
		Log.d(ACTIVITY_TAG, ">>> USE NPA : " + npa);
		return npa;
	}

	public static void setNpaForced(boolean value) {
		npaForced = value;
	}

	public static boolean getNpaForced() {
		return npaForced;
	}

	public static float getAdHeight(Activity activity) {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager  (getAdHeight) !!");
			return 0;
		}
		return adProvider.getAdHeight(activity);
	}

	public static void loadInterstitialAds(Activity activity) {
		if (disabled || paused) {
			return;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (loadInterstitialAds) !!");
			return;
		}
		adProvider.loadInterstitialAds(activity, false, null);
	}

	public static void loadRewardVideoAds(Activity activity, RewardVideoListener listener) {
		if (disabled || paused) {
			return;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (loadRewardVideoAds) !!");
			return;
		}
		adProvider.loadRewardVideoAds(activity, listener);
	}

	public static void showRewardVideoAds(Activity activity) {
		if (disabled || paused) {
			return;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (showRewardVideoAds) !!");
			return;
		}
		adProvider.showRewardVideoAds(activity);
	}

	public static boolean isPaused() {
		return paused;
	}

	public static void showInterstitialAds(Activity activity) {
		if (disabled || activity == null || paused) {
			return;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (showIntersticialAds) !!");
			return;
		}
		adProvider.showInterstitialAds(activity);
	}

	/**
	 * Checks run in order: paused or disabled, then low-priority pacing, then the provider, so a
	 * refused call never reaches the provider. Nothing here records the show; markLowPriorityShown
	 * must be called for the pacing to take effect.
	 */
	public static boolean showLowPriorityInterstitialAds(Activity activity, String source) {
		if (disabled || paused) {
			Log.w(ACTIVITY_TAG, ">>> Dont show low priority interstitial ads - paused : " + paused);
			return false;
		}
		if (!canShowLowPriority(source)) {
			// Minutes left on the 13-minute cooldown, measured from the latest show of any source
			// and truncated by integer division; a show 300000 ms ago gives (780000 - 300000) /
			// 60000 = 8.
			long left = (780000 - System.currentTimeMillis() + getLatestLowPriorityTime()) / 60000;
			Log.w(ACTIVITY_TAG, ">>> Dont show low priority interstitial ads " + left + " minutes left");
			return false;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (showLowPriorityIntersticialAds) !!");
			return false;
		}
		return adProvider.showLowPriorityInterstitialAds(activity, source);
	}

	/**
	 * Largest stored time across all sources, or -1 when the map is empty.
	 */
	private static long getLatestLowPriorityTime() {
		long time = -1;
		for (Long value : lowPriorityTimes.values()) {
			if ((value != null) && (value > time)) {
				time = value;
			}
		}
		return time;
	}

	/**
	 * Only the first config and the first non-null provider are kept; later calls leave them in
	 * place, and initApp runs only when the provider is first stored.
	 */
	public static void init(Application app, AdProvider adProviderImpl, AdsConfig configImpl) {
		if (config == null) {
			config = configImpl;
		}
		if ((adProvider == null) && (adProviderImpl != null)) {
			adProvider = adProviderImpl;
			adProviderImpl.initApp(app);
		}
	}

	/**
	 * Restores the persisted counters and last interstitial time, then lets the provider set
	 * itself up; lastLoadTime is not persisted and keeps its in-memory value.
	 */
	public static void loadState(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		prefs.getString("adcode", "");
		loadCounter = prefs.getInt("LCounter", 0);
		interstitialCounter = prefs.getInt("ICounter", 0);
		lastInterstitialTime = prefs.getLong("LSInterst", -1);
		if (adProvider != null) {
			adProvider.initAds(activity);
		}
	}

	public static void incrementLoadCounter() {
		loadCounter++;
	}

	public static void incrementInterstitialCounter() {
		interstitialCounter++;
	}

	public static int getLoadCounter() {
		return loadCounter;
	}

	public static int getInterstitialCounter() {
		return interstitialCounter;
	}

	public static long getLastInterstitialTime() {
		return lastInterstitialTime;
	}

	public static void updateLastInterstitialTime() {
		lastInterstitialTime = System.currentTimeMillis();
	}

	public static void markLowPriorityShown(String source) {
		lowPriorityTimes.put(source, System.currentTimeMillis());
	}

	public static void updateLastLoadTime() {
		lastLoadTime = System.currentTimeMillis();
	}

	public static long getLastLoadTime() {
		return lastLoadTime;
	}

	/**
	 * Loads are paced 20 seconds apart.
	 */
	public static boolean isLoadCooldownOver() {
		return ((lastLoadTime == -1) || ((System.currentTimeMillis() - lastLoadTime) > 20000));
	}

	/**
	 * Interstitials are paced 4 minutes (240000 ms) apart.
	 */
	public static boolean isInterstitialCooldownOver() {
		return ((lastInterstitialTime == -1) || ((System.currentTimeMillis() - lastInterstitialTime) > 240000));
	}

	// Blocked while any source was shown within the short cooldown, and until this source's own cooldown is over.
	public static boolean canShowLowPriority(String source) {
		Long lastTimeLong = lowPriorityTimes.get(source);
		// -1 when this source has never been shown.
		long lastTime = (lastTimeLong == null ? -1 : lastTimeLong);
		long now = System.currentTimeMillis();
		long highCooldown = 240000;
		long lowCooldown = 780000;

		// Example: A was shown at 0 and B at 300000. At 600000, B is 300000 ms old, so this scan
		// passes, but A is only 600000 ms old, under 780000, so A stays refused until after
		// 780000.
		for (Long time : lowPriorityTimes.values()) {
			if ((time != null) && (time != -1) && ((now - time) < highCooldown)) {
				return false;
			}
		}
		return ((lastTime == -1) || ((now - lastTime) > lowCooldown));
	}

	public static void onCreate(Activity activity) {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (create) !!");
			return;
		}
		adProvider.onCreateActivity(activity);
	}

	public static void onStart(Activity activity) {
		paused = false;
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (start) !!");
			return;
		}
		adProvider.onStartActivity(activity);
	}

	/**
	 * Without a provider this returns before anything else, so counters are not saved and
	 * lastLoadTime is not cleared; otherwise clearing it lets the next load skip the 20-second
	 * pace.
	 */
	public static void onStop(Activity activity) {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (stop) !!");
			return;
		}
		lastLoadTime = -1;
		saveCounters(activity);
		adProvider.onStopActivity(activity);
	}

	public static void onPause(Activity activity) {
		paused = true;
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (pause) !!");
			return;
		}
		adProvider.onPauseActivity(activity);
	}

	public static void onResume(Activity activity) {
		Log.i(ACTIVITY_TAG, "Resume Ads");
		paused = false;
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (resume) !!");
			return;
		}
		adProvider.onResumeActivity(activity);
	}

	public static void onDestroy(Activity activity) {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (destroy) !!");
			return;
		}
		adProvider.onDestroyActivity(activity);
	}

	public static void loadAds(Activity activity) {
		loadBanner(activity, false);
	}

	/**
	 * The connectivity check comes first, so with no network a reset request does not clear the
	 * refresh time here.
	 */
	private static void loadBanner(Activity activity, boolean fromReset) {
		if (!isConnected(activity)) {
			Log.e(ACTIVITY_TAG, ">>> No internet connection (cannot load banner)");
			return;
		}
		if (fromReset) {
			lastRefreshTime = -1;
		}
		if (disabled) {
			return;
		}
		if (paused) {
			Log.i(ACTIVITY_TAG, "LoadAds refused because paused");
			return;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (loadAds) !!");
			return;
		}
		adProvider.loadAds(activity);
	}

	public static void updateLastRefreshTime() {
		lastRefreshTime = System.currentTimeMillis();
	}

	/**
	 * 60 seconds for a regular refresh and 10 for the short one, both counted from
	 * updateLastRefreshTime.
	 */
	public static boolean isRefreshDue() {
		return ((lastRefreshTime == -1) || ((System.currentTimeMillis() - lastRefreshTime) >= 60000));
	}

	public static boolean isShortRefreshDue() {
		return ((lastRefreshTime == -1) || ((System.currentTimeMillis() - lastRefreshTime) >= 10000));
	}

	public static long getLastRefreshTime() {
		return lastRefreshTime;
	}

	/**
	 * Clears every pacing timestamp but keeps the counters, so the next refresh, load and
	 * interstitial checks all pass, then requests a banner.
	 */
	public static void reset(Activity activity) {
		resetRefreshTime();
		lowPriorityTimes.clear();
		lastLoadTime = -1;
		lastInterstitialTime = -1;
		loadBanner(activity, true);
	}

	public static void resetRefreshTime() {
		Log.i(ACTIVITY_TAG, "Reset refresh time... ");
		lastRefreshTime = -1;
	}

	public static boolean onBackPressed(Activity activity) {
		if (adProvider != null) {
			return adProvider.onBackPressed(activity);
		}
		return false;
	}

	public static void destroyAllAds(Activity activity) {
		if (adProvider != null) {
			adProvider.destroyAllAds(activity);
		}

		// Iterates a copy so the loop stays valid if a destroy call changes adViews; afterward the
		// list is cleared and the refresh time reset, so the next banner is due at once.
		AdView[] views = adViews.toArray(new AdView[adViews.size()]);
		for (AdView view : views) {
			view.destroy();
		}
		adViews.clear();

		resetRefreshTime();
	}

	private static void saveCounters(final Activity activity) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("LCounter", loadCounter);
			edit.putInt("ICounter", interstitialCounter);
			edit.putLong("LSInterst", lastInterstitialTime);
			edit.apply();
		} catch (Exception e) {
			Log.w(ACTIVITY_TAG, "Cannot save counters : " + e.getMessage());
		}
	}

	public static void createAds(Activity activity, ViewGroup adContainer, ViewGroup.LayoutParams layoutParams) {
		if (paused) {
			Log.i(ACTIVITY_TAG, "Create refused because paused");
			return;
		}
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (createAds-3) !!");
			return;
		}
		adProvider.createAds(activity, adContainer, layoutParams);
		// Counters are saved right after creation, whatever the provider's createAds returned.
		saveCounters(activity);
	}

	public static void moveAdsActivity(Activity activity) {
		if (adProvider == null) {
			Log.w(ACTIVITY_TAG, "No ad manager (moveAdsActivity) !!");
			return;
		}
		adProvider.moveAdsActivity(activity);
	}

	public static AdsConfig getConfig() {
		// Without a config, each call builds a new NullAdsConfig, so callers get null ad ids and
		// empty URLs rather than a null config.
		return (config == null ? new NullAdsConfig() : config);
	}
}
