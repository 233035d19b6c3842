package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;

import com.valtavik.library.common.ads.RewardVideoListener;

/**
 * One interstitial (and reward video) system as AndroidAdManager drives it.
 */
public interface IInterstitialWrapper {
    void createInterstitial(Activity activity);

    /**
     * onInterstitialLoaded runs once an ad is ready.
     */
    void loadInterstitial(Activity activity, Runnable onInterstitialLoaded);

    /**
     * @return whether an ad was shown now
     */
    boolean showInterstitial(Activity activity);

    boolean showLowPriorityInterstitialAds(Activity activity, String source);

    void updateIntersticial(Activity activity, boolean videoless);

    void createRewardVideo(Activity activity, RewardVideoListener listener);

    void showRewardVideo(Activity activity);

    /**
     * Without force, only the ad made for this activity is destroyed.
     */
    void destroy(Activity activity, boolean force);

    void pause(Activity activity);

    void resume(Activity activity);

    void cleanOnInterstitialLoadedListener();

    boolean isLoaded();
}
