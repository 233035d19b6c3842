/*
 * Contract for the ad back end that AdsManager forwards every ad call to, covering banners,
 * interstitials, reward videos, consent and activity lifecycle events. AdsManager applies its
 * paused and connectivity checks and the low-priority pacing before the load and show calls reach
 * an implementation. It ignores the boolean results of loadAds, createAds and showInterstitialAds.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

public interface AdProvider {
	boolean loadAds(Activity activity);
	
	float getAdHeight(Activity activity);
	
	/**
	 * AdsManager.loadInterstitialAds always passes false and null here.
	 */
	void loadInterstitialAds(Activity activity, boolean fromSplash, Runnable runnable);
	
	/**
	 * Called once, when AdsManager.init first stores this provider.
	 */
	void initApp(Application app);
	
	boolean createAds(Activity activity, ViewGroup adContainerView, ViewGroup.LayoutParams layoutParams);
	
	void initAds(Activity activity);
	
	void onCreateActivity(Activity activity);
	
	void onStartActivity(Activity activity);
	
	void onStopActivity(Activity activity);
	
	void onPauseActivity(Activity activity);
	
	void onResumeActivity(Activity activity);
	
	void onDestroyActivity(Activity activity);
	
	void moveAdsActivity(Activity activity);
	
	boolean onBackPressed(Activity activity);

	void destroyAllAds(Activity activity);
	
	boolean showLowPriorityInterstitialAds(Activity activity, String source);

	void showRewardVideoAds(Activity activity);

	void loadRewardVideoAds(Activity activity, RewardVideoListener listener);

	boolean hasAds();

	boolean showInterstitialAds(Activity activity);

	void checkConsentInformation(Activity activity, AdConsentCallbacks callbacks, boolean testMode, boolean tagForUnderAgeOfConsent);
}
