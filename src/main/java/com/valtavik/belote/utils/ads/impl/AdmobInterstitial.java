/*
 * Wraps the Google Mobile Ads interstitial and rewarded video for the app's ad layer, acting as
 * the listener for both and registering with AdsManager when an ad is created. Loading goes
 * through loadInterstitial, which posts a LoadInterstitialRunnable to the UI thread; that runnable
 * respects AdsManager's pause state and load cooldown, and recreates the interstitial when it was
 * built for another activity. The flags showNow, adReceived and shouldReload are shared between
 * the show methods and onAdLoaded: a show request made before an ad is ready sets showNow, so the
 * ad is shown when it arrives; otherwise the stored callback runs. Closing an interstitial
 * destroys the whole wrapper, so a later load or show builds a new ad.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.ads.AdView;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.ref.WeakReference;

public class AdmobInterstitial extends AdListener implements IInterstitialWrapper, AdView, RewardedVideoAdListener {

    private static final String TAG = "AdsInterstitialAdmob";
    /**
     * When true, onAdLoaded shows the ad at once; set by showInterstitial when it must request an
     * ad, cleared by the load runnable and by destroy.
     */
    private boolean showNow;
    /**
     * True from onAdLoaded until the ad is shown, a new request is made or the wrapper is
     * destroyed.
     */
    private boolean adReceived;
    /**
     * Set after each show and each failed load, so the load runnable sends a new request even when
     * isLoaded still reports true.
     */
    private boolean shouldReload;

    /**
     * Activity the current ads were built for; the load runnable and destroy(Activity, boolean)
     * compare against it.
     */
    WeakReference<Activity> mInterstitialActivityWeakRef;
    InterstitialAd interstitial;
    boolean videoless;
    private Runnable onInterstitialLoaded;
    private RewardedVideoAd videoAd;
    private RewardVideoListener ownRewardVideoListener;

    @Override
    public void createInterstitial(Activity activity) {
        // destroy also drops any rewarded video, clears the loaded callback and unregisters from
        // AdsManager, so this re-registers at the end.
        if (this.interstitial != null) {
            destroy();
        }

        this.mInterstitialActivityWeakRef = new WeakReference<Activity>(activity);

        this.interstitial = new InterstitialAd(activity);
        this.interstitial.setAdUnitId(getIntersticialKey(activity));
        this.interstitial.setAdListener(this);
        AdsManager.addAdView(this);
    }

    @Override
    public void createRewardVideo(Activity activity, RewardVideoListener rewardVideoListener) {
        if (this.videoAd != null) {
            this.videoAd.destroy(activity);
        }
        this.ownRewardVideoListener = rewardVideoListener;
        // This reference is shared with the interstitial, so a different activity here makes the
        // next load runnable rebuild the interstitial.
        this.mInterstitialActivityWeakRef = new WeakReference<Activity>(activity);

        this.videoAd = MobileAds.getRewardedVideoAdInstance(activity);
        this.videoAd.setRewardedVideoAdListener(this);

        // The "npa" extra asks AdMob for non-personalised ads; the same extras are built before
        // every request in this class.
        boolean useNPA = AdsManager.isUsingNpa(activity);
        Bundle extras = new Bundle();
        if (useNPA) {
            extras.putString("npa", "1");
        }

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        this.videoAd.loadAd(AdsManager.getConfig().getRewardVideoAdUnitId(), adRequest);
        AdsManager.addAdView(this);
    }

    @Override
    public void updateIntersticial(Activity activity, boolean videoless) {
        // Only a change of mode acts: switching to videoless always rebuilds so the new ad unit
        // applies, while switching back rebuilds only when no interstitial exists, leaving an
        // existing one on its old unit.
        if (this.videoless != videoless) {
            this.videoless = videoless;
            if (this.interstitial == null || videoless) {
                createInterstitial(activity);
            }
        }
    }

    /**
     * Chooses the videoless unit when the videoless flag is set, the SDK is below API 17, or the
     * "IsVideoLessInt" preference is true; a null or blank result, or an exception, falls back to
     * the classic unit, e.g. a configured videoless id of "  " trims to empty and yields the
     * classic id.
     */
    private String getIntersticialKey(Activity activity) {
        String intersticialKey = null;
        try {

            SharedPreferences applicationsState = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            if (videoless
                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                    || (applicationsState != null && applicationsState.getBoolean("IsVideoLessInt", false))) {
                AppUtils.logCrashLines("Videoless Interstitial");
                intersticialKey = AdsManager.getConfig().getVideolessInterstitialAdUnitId();
            }

        } catch (Throwable t) {
            Log.e("AdsInterstitialAdmob", "CANNOT GET VIDEOLESS INSTERSTICIAL KEY", t);
        }

        if (intersticialKey == null || "".equals(intersticialKey.trim())) {
            AppUtils.logCrashLines("Classic Interstitial");
            intersticialKey = AdsManager.getConfig().getInterstitialAdUnitId();

        }

        return intersticialKey;
    }

    protected InterstitialAd getInterstitial() {
        return this.interstitial;
    }

    @Override
    public boolean isLoaded() {
        return this.interstitial != null && this.interstitial.isLoaded();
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
    public void showRewardVideo(Activity activity) {
        // Does nothing when the video is missing or not loaded yet; no new request is made.
        if (videoAd != null) {
            if (videoAd.isLoaded()) {
                videoAd.show();
            }
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.d(TAG, "Reward : onRewardedVideoAdLoaded");
        if (this.ownRewardVideoListener != null) {
            this.ownRewardVideoListener.onLoaded();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "Reward : onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.d(TAG, "Reward : onRewardedVideoStarted");
        if (this.ownRewardVideoListener != null) {
            this.ownRewardVideoListener.onFailed();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "Reward : onRewardedVideoAdClosed");
        if (this.ownRewardVideoListener != null) {
            this.ownRewardVideoListener.onFailed();
        }
        destroyRewardVideoAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        Log.d(TAG, "Rewarded " + reward.toString() + reward.getType() + "  amount: " + reward.getAmount());
        if (this.ownRewardVideoListener != null) {
            this.ownRewardVideoListener.onStarted();
        }
        // Destroying here also clears the listener, so a close callback arriving after the reward
        // notifies no one.
        destroyRewardVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d(TAG, "Reward : onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d(TAG, "Reward : Cannot load reward video, activity destroyed : " + errorCode);
        if (this.ownRewardVideoListener != null) {
            this.ownRewardVideoListener.onRewarded();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Static and holding only weak references, so a runnable still queued on the UI thread keeps
     * neither the activity nor the wrapper alive.
     */
    private static class LoadInterstitialRunnable implements Runnable {
        private WeakReference<Activity> activityWeakReference;
        private WeakReference<AdmobInterstitial> admobInterstitialWeakReference;

        LoadInterstitialRunnable(AdmobInterstitial admobInterstitial, Activity activity) {
            admobInterstitialWeakReference = new WeakReference<AdmobInterstitial>(admobInterstitial);
            activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {

            Activity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            AdmobInterstitial admobInterstitial = admobInterstitialWeakReference.get();
            if (admobInterstitial == null) {
                return;
            }

            if (AdsManager.isPaused()) {
                Log.d(TAG, "Interstitial : Ad Utils paused");
                return;
            }
            if (AppUtils.isActivityDestroyed(activity)) {
                Log.d(TAG, "Interstitial : Cannot load interstitial, activity destroyed");
                return;
            }
            InterstitialAd interstitial = admobInterstitial.interstitial;

            // A destroyed wrapper has a cleared reference, which also compares unequal here and
            // forces a new interstitial for this activity.
            if (admobInterstitial.mInterstitialActivityWeakRef != null) {
                Activity intActivity = admobInterstitial.mInterstitialActivityWeakRef.get();
                if (intActivity != activity) {
                    Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
                    interstitial = null;
                }
            }

            // Three cases: a ready ad with a callback only runs the callback; a missing ad is
            // created and then requested below; an existing ad is requested again only once
            // AdsManager's load cooldown is over.
            if (interstitial != null && interstitial.isLoaded() && admobInterstitial.getOnInterstitialLoaded() != null) {
                admobInterstitial.getOnInterstitialLoaded().run();
                return;
            } else if (interstitial == null) {
                admobInterstitial.createInterstitial(activity);
                interstitial = admobInterstitial.getInterstitial();
            } else if (!AdsManager.isLoadCooldownOver()) {
                // Logs elapsed whole seconds, e.g. 45000 ms since the last load gives 45s.
                Log.d(TAG, "Should not load admob interstitial : " + ((System.currentTimeMillis() - AdsManager.getLastLoadTime()) / 1000L) + "s");
                return;
            }


            // A freshly created ad is never loaded, so it is always requested; a ready ad without
            // a callback and without the reload flag is left as is.
            if (admobInterstitial.isShouldReload() || !admobInterstitial.isLoaded()) {
                // Clearing showNow means an ad from this request runs the stored callback instead
                // of showing by itself.
                admobInterstitial.setShowNow(false);
                admobInterstitial.setShouldReload(false);

                AdRequest adRequest;
                try {
                    boolean useNPA = AdsManager.isUsingNpa(activity);
                    Bundle extras = new Bundle();
                    if (useNPA) {
                        extras.putString("npa", "1");
                    }
                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();

                    interstitial.loadAd(adRequest);
                    admobInterstitial.setAdReceived(false);

                    // Restarts the cooldown checked before the next request for an existing ad.
                    AdsManager.updateLastLoadTime();

                    Log.d(TAG, "Ask load admob interstitial");
                } catch (Throwable t) {
                    Log.e(TAG, "Error loading interstitial ads", t);
                }
            } else {
                Log.d(TAG, "Should not reload admob interstitial");
            }
        }
    }

    @Override
    public void loadInterstitial(Activity activity, Runnable onInterstitialLoaded) {
        try {
            // A later call replaces the callback; onAdLoaded runs it once and clears it.
            this.onInterstitialLoaded = onInterstitialLoaded;
            activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));
        } catch (Exception e) {
            Log.e("InterstitialAds", "Cannot load admob interstitial ads");
        }
    }

    /**
     * @return whether the ad was displayed or not
     */
    @Override
    public boolean showInterstitial(Activity activity) {
        // A ready ad is shown directly and flagged so the next load runnable requests a
        // replacement.
        if (isLoaded()) {
            shouldReload = true;
            this.interstitial.show();
            return true;
        } else if (this.interstitial == null && activity != null) {
            createInterstitial(activity);
        }

        if (this.interstitial != null) {
            InterstitialAd localInterstitial = this.interstitial;
            // With a null activity the key lookup fails inside its catch and the classic unit is
            // used.
            if (localInterstitial.getAdUnitId() == null) {
                localInterstitial.setAdUnitId(getIntersticialKey(activity));
            }

            // Reached when onAdLoaded fired but isLoaded was false; a show that throws
            // IllegalStateException is reported silently and counts as not shown.
            if (adReceived) {
                AdsManager.incrementInterstitialCounter();
                shouldReload = true;

                try {
                    localInterstitial.show();
                    adReceived = false;
                    return true;
                } catch (IllegalStateException e) {
                    String errorMessage = " - Videoless : " + this.videoless;
                    errorMessage += " - AdUnit : " + localInterstitial.getAdUnitId();

                    AppUtils.logException(new Exception("[SILENT] Cannot show insterstitial Ad... " + errorMessage, e));
                    return false;
                }
            } else {
                if (AdsManager.isConnected(activity)) {
                    // If interstitial was not ready - show now when ad is loaded
                    showNow = true;
                    Bundle extras = new Bundle();
                    if (AdsManager.isUsingNpa(activity)) {
                        extras.putString("npa", "1");
                    }
                    AdRequest adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                    try {
                        localInterstitial.loadAd(adRequest);
                    } catch (Throwable t) {
                        Log.e(TAG, "Cannot load interstitial", t);
                    }
                    // Returns false although a request is pending; with showNow set, onAdLoaded
                    // shows the ad when it arrives.
                    adReceived = false;
                } else {
                    Log.e("Ads", ">>> No internet connection (cannot load interstitial)");
                }
            }
        }

        return false;
    }

    @Override
    public boolean showLowPriorityInterstitialAds(Activity activity, String placement) {

        // Shows only an ad that is already loaded and never starts a request.
        boolean adLoaded = this.interstitial != null && this.interstitial.isLoaded();
        Log.d(TAG, "Show low priority interstitial (loaded : " + adLoaded + ")");
        if (adLoaded) {
            shouldReload = true;
            // The placement is marked before showing, so it stays marked even if show throws.
            AdsManager.markLowPriorityShown(placement);

            try {
                AdsManager.incrementInterstitialCounter();
                this.interstitial.show();
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "Cannot show interstitial", t);
            }
        }

        return false;
    }

    @Override
    public void destroy(Activity activity, boolean force) {
        // Without force, an existing interstitial is destroyed only for the activity it was built
        // for, so another activity's teardown leaves it in place.
        if (force || this.interstitial == null || mInterstitialActivityWeakRef == null) {
            destroy();
        } else {
            Activity intActivity = this.mInterstitialActivityWeakRef.get();
            if (intActivity == activity) {
                destroy();
            }
        }
    }

    @Override
    public void destroy() {
        Log.d(TAG, "Destroy admob interstitial");
        onInterstitialLoaded = null;
        if (interstitial != null) {
            // Detaching the listener keeps callbacks from the dropped ad away from this wrapper.
            interstitial.setAdListener(null);
            interstitial = null;
        }

        destroyRewardVideoAd();

        if (mInterstitialActivityWeakRef != null) {
            mInterstitialActivityWeakRef.clear();
        }
        adReceived = false;
        showNow = false;
        AdsManager.removeAdView(this);
    }

    /**
     * The SDK destroy and the onClosed notice need the activity still reachable; the ad and
     * listener references are dropped either way.
     */
    private void destroyRewardVideoAd() {
        Log.d(TAG, ">>> Destroy admob reward video");
        if (this.videoAd != null) {
            // Assumes an activity reference was stored by a create method before any video exists.
            Activity activity = mInterstitialActivityWeakRef.get();
            if (activity != null) {
                this.videoAd.destroy(activity);
                if (this.ownRewardVideoListener != null) {
                    this.ownRewardVideoListener.onClosed();
                }
            }
            this.videoAd = null;
        }
        this.ownRewardVideoListener = null;
    }

    @Override
    public void cleanOnInterstitialLoadedListener() {
        Log.d(TAG, "Clean insterstitial listener");
        onInterstitialLoaded = null;
    }

    @Override
    public void pause(Activity activity) {
        if (this.videoAd != null) {
            this.videoAd.pause(activity);
        }
    }

    @Override
    public void resume(Activity activity) {
        if (this.videoAd != null) {
            this.videoAd.resume(activity);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Cannot load...
        Log.d(TAG, "Interstitial admob ad failed");
        // The reload flag lets the next load runnable request again, once the cooldown allows.
        shouldReload = true;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // Tears down both ad kinds and unregisters; the next load or show creates a fresh
        // interstitial.
        destroy();
    }

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "Interstitial admob ad recieved (shownow : " + showNow + " runnable : " + (onInterstitialLoaded != null) + " interstitial : " + interstitial + ")");
        // Ignores loads that arrive after destroy has cleared the interstitial.
        if (interstitial != null) {

            adReceived = true;
            // An auto-show is counted and timed, and the stored callback stays for later;
            // otherwise the callback runs once and is cleared.
            if (showNow) {
                shouldReload = true;
                AdsManager.incrementInterstitialCounter();
                AdsManager.updateLastInterstitialTime();
                interstitial.show();
            } else if (onInterstitialLoaded != null) {
                onInterstitialLoaded.run();
                onInterstitialLoaded = null;
            }
        }
    }
}
