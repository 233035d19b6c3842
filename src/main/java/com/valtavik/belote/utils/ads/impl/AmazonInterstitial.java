/*
 * Manages one Amazon interstitial for an activity behind the IInterstitialWrapper interface, using
 * three flags: adReceived marks a ready ad, shouldReload marks that the current ad was shown or
 * failed, and showNow asks the load callback to show at once. loadInterstitial stores a ready
 * callback and posts LoadInterstitialRunnable to the UI thread, which decides whether to reuse,
 * recreate or reload the ad. onAdLoaded then either shows immediately or runs the stored callback.
 * showInterstitial shows a ready ad or else starts a load with showNow set, and pause and destroy
 * discard the ad and the callback.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.util.Log;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

import java.lang.ref.WeakReference;

public class AmazonInterstitial implements IInterstitialWrapper, AdListener {
    private static final String TAG = "AdsInterstitialAmazon";

    private InterstitialAd interstitial;
    private Runnable onInterstitialLoaded;
    /**
     * The activity the current ad was created for; the load runnable compares it with its own
     * activity to decide whether to rebuild.
     */
    private WeakReference<Activity> mInterstitialActivityWeakRef;
    /**
     * Set only when showInterstitial had to start a load; onAdLoaded then shows the ad as soon as
     * it arrives.
     */
    private boolean showNow;
    /**
     * True after an ad is shown or a load fails; the load runnable reads it to allow a new request
     * even while an ad counts as loaded.
     */
    private boolean shouldReload;
    private boolean adReceived;

    protected InterstitialAd getInterstitial() {
        return interstitial;
    }

    protected boolean isShouldReload() {
        return shouldReload;
    }

    protected void setShouldReload(boolean shouldReload) {
        this.shouldReload = shouldReload;
    }

    protected void setShowNow(boolean showNow) {
        this.showNow = showNow;
    }

    protected void setAdReceived(boolean adReceived) {
        this.adReceived = adReceived;
    }

    protected Runnable getOnInterstitialLoaded() {
        return onInterstitialLoaded;
    }

    @Override
    public void createRewardVideo(Activity activity, RewardVideoListener videoListener) {
        // No video is loaded; the listener is rewarded at once.
        videoListener.onRewarded();
    }

    @Override
    public void createInterstitial(Activity activity) {
        // Remembering the activity lets the load runnable notice when a later load comes from a
        // different activity.
        mInterstitialActivityWeakRef = new WeakReference<Activity>(activity);
        interstitial = new InterstitialAd(activity);
        interstitial.setListener(this);
    }

    @Override
    public void loadInterstitial(Activity activity, Runnable onInterstitialLoaded) {

        try {
            this.onInterstitialLoaded = onInterstitialLoaded;
            // The request itself runs on the UI thread; the runnable holds only weak references,
            // so it does nothing if the activity or this wrapper is collected first.
            activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));
        } catch (Exception e) {
            Log.e(TAG, "Cannot load amazon interstitial ads");
        }
    }

    @Override
    public void showRewardVideo(Activity activity) {

    }

    @Override
    public boolean showInterstitial(Activity activity) {

        // Since isLoaded is interstitial != null && adReceived, this branch and the adReceived
        // branch below act alike; after either show, adReceived is cleared and shouldReload set so
        // the next load may request again.
        if (interstitial != null && isLoaded()) {
            shouldReload = true;
            AdsManager.incrementInterstitialCounter();
            interstitial.showAd();
            adReceived = false;
            return true;
        }

        // With no ad yet, one is created for the given activity; a null activity leaves nothing to
        // load and false is returned.
        if (interstitial == null) {
            if (activity != null) {
                createInterstitial(activity);
            }
        }

        if (interstitial != null) {
            if (adReceived) {
                shouldReload = true;
                AdsManager.incrementInterstitialCounter();
                interstitial.showAd();
                adReceived = false;
                return true;
            } else {
                // No ad is ready, so a load starts with showNow set and onAdLoaded shows it on
                // arrival; false is returned because nothing was shown yet.
                shouldReload = false;
                showNow = true;
                interstitial.loadAd();
                adReceived = false;
            }
        }

        return false;
    }

    @Override
    public boolean showLowPriorityInterstitialAds(Activity activity, String priority) {

        // Only an ad already received is shown; unlike showInterstitial this never starts a load,
        // and the priority is recorded with the manager before showing.
        if (interstitial != null && adReceived) {
            shouldReload = true;
            AdsManager.markLowPriorityShown(priority);
            AdsManager.incrementInterstitialCounter();
            interstitial.showAd();
            adReceived = false;
            return true;
        }

        return false;
    }

    @Override
    public void updateIntersticial(Activity activity, boolean videoless) {

    }

    @Override
    public void destroy(Activity activity, boolean force) {
        // isLoaded reports false after this, because interstitial is null and adReceived is
        // cleared.
        onInterstitialLoaded = null;
        adReceived = false;

        if (interstitial != null) {
            interstitial.setListener(null);
            interstitial = null;
        }
    }

    @Override
    public void resume(Activity activity) {

    }

    @Override
    public void pause(Activity activity) {
        // Pausing discards the ad fully, so the next load runnable creates a new one.
        destroy(activity, true);
    }

    @Override
    public void cleanOnInterstitialLoadedListener() {
        onInterstitialLoaded = null;
    }

    @Override
    public boolean isLoaded() {
        return interstitial != null && adReceived;
    }

    /**
     * Decides on the UI thread whether to reuse, create or reload the wrapper's ad, returning
     * early at each guard.
     */
    private static class LoadInterstitialRunnable implements Runnable {
        private WeakReference<Activity> activityWeakReference;
        private WeakReference<AmazonInterstitial> interstitialWrapperWeakReference;

        public LoadInterstitialRunnable(AmazonInterstitial interstitialWrapper, Activity activity) {
            interstitialWrapperWeakReference = new WeakReference<AmazonInterstitial>(interstitialWrapper);
            activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            // The weak references may have been cleared between posting and running; either one
            // being gone cancels the load.
            Activity mActivity = activityWeakReference.get();
            if (mActivity == null) {
                return;
            }
            AmazonInterstitial interstitialWrapper = interstitialWrapperWeakReference.get();

            if (interstitialWrapper == null) {
                return;
            }

            if (AdsManager.isPaused()) {
                Log.d(TAG, "Interstitial : Ad Utils paused");
                return;
            }

            if (AppUtils.isActivityDestroyed(mActivity)) {
                Log.d(TAG, "Interstitial : Cannot load interstitial, activity destroyed");
                return;
            }

            InterstitialAd interstitial = interstitialWrapper.interstitial;

            // If the ad was made for another activity, the local reference is cleared so a fresh
            // ad is built below; e.g. an ad made in activity A and a load from activity B leads to
            // createInterstitial(B).
            if (interstitialWrapper.mInterstitialActivityWeakRef != null
                && interstitialWrapper.mInterstitialActivityWeakRef.get() != mActivity) {
                Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
                interstitial = null;
            }

            // An ad already ready for this activity is not reloaded and the stored callback runs
            // at once; with no callback stored, the checks below still run.
            if (interstitial != null && interstitialWrapper
                .isLoaded() && interstitialWrapper.getOnInterstitialLoaded() != null) {
                interstitialWrapper.getOnInterstitialLoaded().run();
                return;
            }

            // A newly created ad skips the cooldown check; an existing one is reloaded only once
            // the manager's load cooldown is over.
            if (interstitial == null) {
                interstitialWrapper.createInterstitial(mActivity);
                interstitial = interstitialWrapper.getInterstitial();
            } else if (!AdsManager.isLoadCooldownOver()) {
                Log.d(TAG, "Should not load amazon interstitial");
                return;
            }

            // Even past the cooldown, a ready ad that was neither shown nor failed is kept; e.g.
            // shouldReload false and adReceived true stops here.
            if (!interstitialWrapper.isShouldReload() && interstitialWrapper.isLoaded()) {
                Log.d(TAG, "Should not reload amazon interstitial");
                return;
            }

            // Both flags are cleared before the request, so the coming onAdLoaded runs the stored
            // callback instead of showing, and another reload needs a new show or failure.
            interstitialWrapper.setShowNow(false);
            interstitialWrapper.setShouldReload(false);

            AdTargetingOptions adOptions = new AdTargetingOptions();
            if (!AdsManager.isUsingNpa(mActivity)) {
                adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
            }

            interstitial.loadAd(adOptions);
            // adReceived stays false from here until onAdLoaded sets it.
            interstitialWrapper.setAdReceived(false);

            AdsManager.updateLastLoadTime();

            Log.d(TAG, "Ask load amazon interstitial");
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        Log.d(TAG, "Interstitial amazon ad failed : " + adError.getCode());
        // A failure leaves adReceived as it was but lets the next load runnable request again.
        shouldReload = true;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d(TAG, "Interstitial amazon ad received");
        // A callback arriving after destroy finds interstitial null and changes nothing.
        if (interstitial != null) {
            adReceived = true;
            // With showNow set the ad is shown straight away and counted like a show from
            // showInterstitial, including the last-interstitial time; otherwise it stays ready and
            // the stored callback is told.
            if (showNow) {
                shouldReload = true;
                AdsManager.incrementInterstitialCounter();
                AdsManager.updateLastInterstitialTime();
                interstitial.showAd();
                adReceived = false;
            } else if (onInterstitialLoaded != null) {
                onInterstitialLoaded.run();
            }
        }
    }

    @Override
    public void onAdExpanded(Ad ad) {

    }

    @Override
    public void onAdCollapsed(Ad ad) {

    }

    @Override
    public void onAdDismissed(Ad ad) {

    }
}
