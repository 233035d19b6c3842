/*
 * Wraps MoPubInterstitial behind IInterstitialWrapper with the same three flags as the Bravotra
 * wrapper: adReceived, shouldReload and showNow. loadInterstitial stores a callback and posts
 * LoadInterstitialRunnable to the UI thread. The runnable rebuilds the MoPubInterstitial when it
 * was made for another activity, runs the callback when an ad is ready, and otherwise calls load()
 * subject to AdsManager's pause and cooldown checks. showInterstitial shows a ready ad, or sets
 * showNow and calls load() so onInterstitialLoaded shows the ad on arrival. Readiness comes from
 * MoPubInterstitial.isReady, while adReceived drives only the second branch of showInterstitial.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.util.Log;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.valtavik.library.common.AppUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;

public class MopubInterstitial implements IInterstitialWrapper, MoPubInterstitial.InterstitialAdListener {
    private static final String TAG = "AdsInterstitialMopub";
    /**
     * Package-visible for LoadInterstitialRunnable; null before createInterstitial and after
     * destroy.
     */
    MoPubInterstitial interstitial;
    private boolean adReceived;
    private boolean shouldReload;
    private boolean showNow;

    private Runnable onInterstitialLoaded;
    /**
     * Activity passed to the last createInterstitial, which the runnable compares against. destroy
     * instead asks the MoPubInterstitial for its own activity.
     */
    WeakReference<Activity> mInterstitialActivityWeakRef;

    public MopubInterstitial() {
    }

    @Override
    public void createInterstitial(Activity activity) {
        if (interstitial != null) {
            // The previous MoPubInterstitial is destroyed before its replacement is built, so at
            // most one is held per wrapper.
            interstitial.destroy();
        }

        mInterstitialActivityWeakRef = new WeakReference<Activity>(activity);

        interstitial = new MoPubInterstitial(activity, AdsManager.getConfig().getMopubInterstitialId(activity));
        interstitial.setInterstitialAdListener(this);
        // A new instance starts with adReceived false until onInterstitialLoaded sets it.
        adReceived = false;
    }

    @Override
    public void showRewardVideo(Activity activity) {
    }

    @Override
    public void createRewardVideo(Activity activity, RewardVideoListener rewardVideoListener) {
        // No reward video is shown: the listener's onRewarded runs immediately.
        rewardVideoListener.onRewarded();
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

    protected MoPubInterstitial getInterstitial() {
        return interstitial;
    }

    @Override
    public void loadInterstitial(Activity activity, Runnable onInterstitialLoaded) {
        try {
            // Stored before posting, so the runnable reads this call's callback through
            // getOnInterstitialLoaded.
            this.onInterstitialLoaded = onInterstitialLoaded;
            activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));

        } catch(Exception ex) {
            // If posting throws, the exception is only logged and the stored callback stays set.
            Log.e(TAG, "Cannot load mopub interstitial ads");
        }

    }

    @Override
    public void updateIntersticial(Activity activity, boolean videoless) {

    }

    /**
     * Weak references only: if the wrapper or activity has been collected before the post runs,
     * run returns without effect.
     */
    private static class LoadInterstitialRunnable implements Runnable {

        private WeakReference<MopubInterstitial> interstitialWrapperWeakReference;
        private WeakReference<Activity> activityWeakReference;

        public LoadInterstitialRunnable(MopubInterstitial interstitial, Activity activity) {
            this.interstitialWrapperWeakReference = new WeakReference<>(interstitial);
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Activity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            MopubInterstitial interstitial = interstitialWrapperWeakReference.get();
            if (interstitial == null) {
                return;
            }

            // No load happens while AdsManager is paused or for a destroyed activity.
            if (AdsManager.isPaused()) {
                Log.d(TAG, "Interstitial : Ad Utils paused");
                return;
            }

            if (AppUtils.isActivityDestroyed(activity)) {
                Log.d(TAG, "Interstitial : Cannot load interstitial, activity destroyed");
                return;
            }

            MoPubInterstitial interstitialAd = interstitial.interstitial;
            // An instance built for a different activity is treated as absent and rebuilt for this
            // one below.
            if (interstitial.mInterstitialActivityWeakRef != null && interstitial.mInterstitialActivityWeakRef.get() != activity) {
                Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
                interstitialAd = null;
            }

            // When an ad is ready for this activity and a callback is waiting, the callback runs
            // instead of a new load.
            if (interstitialAd != null && interstitial.isLoaded() && interstitial.getOnInterstitialLoaded() != null) {
                interstitial.getOnInterstitialLoaded().run();
                return;
            }

            // A rebuilt instance always loads. An existing one loads only after AdsManager's
            // cooldown is over.
            if (interstitialAd == null) {
                interstitial.createInterstitial(activity);
                interstitialAd = interstitial.getInterstitial();

            } else if (!AdsManager.isLoadCooldownOver()) {
                Log.d(TAG, "Should not load mopub interstitial");
                return;
            }

            // A ready ad is kept until a show or a failure sets shouldReload. For example, after a
            // load with no show, this returns without calling load().
            if (!interstitial.isShouldReload() && interstitial.isLoaded()) {
                Log.d(TAG, "Should not reload mopub interstitial");
                return;
            }

            // Cleared so the coming ad reaches the stored callback and is not shown immediately.
            interstitial.setShowNow(false);
            interstitial.setShouldReload(false);

            interstitialAd.load();
            interstitial.setAdReceived(false);
            AdsManager.updateLastLoadTime();
            Log.d(TAG, "Ask load mopub interstitial");

        }
    }

    @Override
    public boolean showInterstitial(Activity currentActivity) {
        try {
            // A ready ad is shown, marked for reload, and reported with true.
            if (interstitial != null && interstitial.isReady()) {
                shouldReload = true;
                interstitial.show();
                adReceived = false;
                return true;
            }
            // With no instance and a null activity, nothing is built and the result is false.
            if (interstitial == null && currentActivity != null) {
                createInterstitial(currentActivity);
            }

            if (interstitial != null) {
                if (adReceived) {
                    shouldReload = true;
                    AdsManager.incrementInterstitialCounter();
                    interstitial.show();
                    adReceived = false;
                    return true;
                }

                //Should wait for onInterstitialLoaded
                shouldReload = false;
                showNow = true;
                interstitial.load();
                adReceived = false;
            }
            return false;
        } catch(Exception ex) {
            // Any exception is logged and reported as not shown.
            Log.e(TAG, "Cannot show interstitial", ex);
            return false;
        }
    }

    @Override
    public boolean showLowPriorityInterstitialAds(Activity currentActivity, String state) {
        // Acts only when MoPubInterstitial reports ready. It records the state with
        // markLowPriorityShown and counts the interstitial.
        if (interstitial != null && interstitial.isReady()) {
            shouldReload = true;
            AdsManager.markLowPriorityShown(state);
            AdsManager.incrementInterstitialCounter();
            interstitial.show();
            adReceived = false;
            return true;
        }
        return false;
    }

    @Override
    public void pause(Activity currentActivity) {

    }

    @Override
    public void resume(Activity currentActivity) {

    }

    @Override
    public void destroy(Activity activity, boolean force) {
        // The callback is dropped even when the instance is kept because it belongs to another
        // activity.
        onInterstitialLoaded = null;

        // Only the ad whose activity matches is released, unless force is set. The listener is
        // detached first so no later callback reaches this wrapper.
        if (interstitial != null && (interstitial.getActivity() == activity || force)) {
            // The listener is detached before destroy, so later MoPub callbacks no longer reach
            // this wrapper.
            interstitial.setInterstitialAdListener(null);
            interstitial.destroy();
            interstitial = null;
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        // Dismissal changes no state; shouldReload was already set when the ad was shown.
        Log.d(TAG, "Interstitial mopub ad received");
    }

    @Override
    public void cleanOnInterstitialLoadedListener() {
        Log.d(TAG, " cleanOnInterstitialLoadedListener");
        onInterstitialLoaded = null;
    }

    @Override
    public boolean isLoaded() {
        // Readiness is MoPub's own isReady, not adReceived.
        return interstitial != null && interstitial.isReady();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode errorCode) {
        Log.d(TAG, "Interstitial mopub ad failed : " + errorCode);
        // A failure only marks the wrapper for reload; no retry starts here.
        shouldReload = true;
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
        Log.d(TAG, "Interstitial mopub ad received");

        // Checks the wrapper's own field rather than the argument, so nothing happens once destroy
        // has nulled it.
        if (interstitial != null) {
            adReceived = true;

            // showNow is not cleared here and stays set until LoadInterstitialRunnable clears it,
            // so a later arrival also takes this path.
            if (showNow) {
                shouldReload = true;
                AdsManager.incrementInterstitialCounter();
                AdsManager.updateLastInterstitialTime();
                interstitial.show();
                adReceived = false;
                return;
            }

            if (onInterstitialLoaded != null) {
                onInterstitialLoaded.run();
            }
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
        Log.d(TAG, "Interstitial mopub shown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
    }
}
