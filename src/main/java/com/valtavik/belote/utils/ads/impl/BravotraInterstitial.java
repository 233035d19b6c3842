/*
 * Wraps the Bravotra interstitial SDK object behind IInterstitialWrapper and tracks its state in
 * three flags: adReceived, shouldReload and showNow. loadInterstitial stores a callback and posts
 * LoadInterstitialRunnable to the UI thread. The runnable rebuilds the SDK object when it was
 * built for another activity, and runs the callback at once when an ad is already ready. Otherwise
 * it issues a request, subject to AdsManager's pause and cooldown checks. showInterstitial
 * succeeds only when adReceived is set. Otherwise it sets showNow, so the next
 * onInterstitialLoaded callback consumes the ad instead of running the stored callback.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.valtavik.library.common.AppUtils;
import com.bravotra.sdk.interstitial.Interstitial;
import com.bravotra.sdk.interstitial.InterstitialListener;

import java.lang.ref.WeakReference;

/**
 * Interstitial wrapper for the Bravotra SDK. Readiness here is only the adReceived flag.
 * onInterstitialLoaded sets it, and a load request or a show clears it.
 */
public class BravotraInterstitial implements IInterstitialWrapper, InterstitialListener {
    private static final String TAG = "AdsInterstitialBravoTra";
    /**
     * Package-visible so LoadInterstitialRunnable can read it directly. It is null until
     * createInterstitial runs and again after destroy releases it.
     */
    Interstitial interstitial;
    private com.bravotra.sdk.d.c requestParams;
    private boolean adReceived;
    /**
     * Set after each successful show and on failure. While this is false and an ad is ready,
     * LoadInterstitialRunnable makes no new request.
     */
    private boolean shouldReload;
    /**
     * When true, onInterstitialLoaded consumes the arriving ad at once and skips the stored
     * callback. Only LoadInterstitialRunnable clears it again.
     */
    private boolean showNow;

    /**
     * Callback from the latest loadInterstitial call. It runs either straight from the runnable
     * when an ad is ready or from onInterstitialLoaded, and is nulled by destroy and
     * cleanOnInterstitialLoadedListener.
     */
    private Runnable onInterstitialLoaded;
    /**
     * Activity the current SDK object was built for. The runnable compares it with the requesting
     * activity, and destroy compares it with the one being torn down.
     */
    WeakReference<Activity> mInterstitialActivityWeakRef;

    public BravotraInterstitial() {
    }

    public static boolean canUse(){
        // True only on API level 19 (KitKat) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    public void createInterstitial(Activity activity) {
        // When a previous SDK object exists, the static Interstitial.a() runs before the new one
        // is built.
        if ( interstitial != null) {
            Interstitial.a();
        }

        mInterstitialActivityWeakRef = new WeakReference<Activity>(activity);

        interstitial = new Interstitial(activity, AdsManager.getConfig().getBravotraInterstitialId());
        interstitial.a(this);
        // A freshly built object has no ad yet, so readiness starts false.
        adReceived = false;

        requestParams = new com.bravotra.sdk.d.c();
        // gdpr is always "1". gdpr_consent is "0" when AdsManager.isUsingNpa is true, else "1",
        // and putConsent recomputes it before each later request.
        requestParams.a("gdpr", "1");
        if (AdsManager.isUsingNpa(activity)) {
            requestParams.a("gdpr_consent", "0");
        } else {
            requestParams.a("gdpr_consent", "1");
        }

        requestParams.a("r_floor", 30);

        interstitial.a(requestParams);
    }

    @Override
    public void updateIntersticial(Activity activity, boolean videoless) {

    }

    @Override
    public void showRewardVideo(Activity activity) {
    }

    @Override
    public void createRewardVideo(Activity activity, RewardVideoListener rewardVideoListener) {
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

    /**
     * A request carries the consent answer as it stands when it is sent.
     */
    private void putConsent(Activity activity) {
        requestParams.a("gdpr_consent", AdsManager.isUsingNpa(activity) ? "0" : "1");
    }

    protected Interstitial getInterstitial() {
        return interstitial;
    }

    @Override
    public void loadInterstitial(Activity activity, Runnable onInterstitialLoaded) {
        try {
            // Stored before posting, so the runnable reads this call's callback through
            // getOnInterstitialLoaded.
            this.onInterstitialLoaded = onInterstitialLoaded;
            // If posting throws, the exception is only logged and the stored callback stays set.
            activity.runOnUiThread(new LoadInterstitialRunnable(this, activity));

        } catch(Exception ex) {
            Log.e(TAG, "Cannot load bravotra interstitial ads");
        }

    }

    /**
     * Holds only weak references, so a queued post keeps neither the wrapper nor the activity
     * alive. If either has been collected by run time, the runnable does nothing.
     */
    private static class LoadInterstitialRunnable implements Runnable {

        private WeakReference<BravotraInterstitial> interstitialWrapperWeakReference;
        private WeakReference<Activity> activityWeakReference;

        public LoadInterstitialRunnable(BravotraInterstitial interstitial, Activity activity) {
            this.interstitialWrapperWeakReference = new WeakReference<>(interstitial);
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Activity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }

            BravotraInterstitial interstitial = interstitialWrapperWeakReference.get();
            if (interstitial == null) {
                return;
            }

            // No request is made while AdsManager is paused or for a destroyed activity.
            if (AdsManager.isPaused()) {
                Log.d(TAG, "Interstitial : Ad Utils paused");
                return;
            }

            if (AppUtils.isActivityDestroyed(activity)) {
                Log.d(TAG, "Interstitial : Cannot load interstitial, activity destroyed");
                return;
            }

            Interstitial interstitialAd = interstitial.interstitial;
            // An SDK object built for a different activity is treated as absent, which forces
            // createInterstitial below to rebuild it for this one.
            if (interstitial.mInterstitialActivityWeakRef != null && interstitial.mInterstitialActivityWeakRef.get() != activity) {
                Log.d(TAG, "Interstitial : Loaded for another activity, should reload...");
                interstitialAd = null;
            }

            // Fast path: when an ad is ready for this activity and a callback is waiting, the
            // callback runs and no request follows. With a null callback the method falls through.
            if (interstitialAd != null && interstitial.isLoaded() && interstitial.getOnInterstitialLoaded() != null) {
                interstitial.getOnInterstitialLoaded().run();
                return;
            }

            // A rebuilt object always goes on to request. An existing one does so only once
            // AdsManager's load cooldown is over.
            if (interstitialAd == null) {
                interstitial.createInterstitial(activity);
                interstitialAd = interstitial.getInterstitial();

            } else if (!AdsManager.isLoadCooldownOver()) {
                Log.d(TAG, "Should not load bravotra interstitial");
                return;
            }

            // Keeps a ready ad that has been neither shown nor failed. For example, after one load
            // with no show, shouldReload is false and isLoaded is true, so the runnable returns
            // here. After a rebuild, isLoaded is false and it continues.
            if (!interstitial.isShouldReload() && interstitial.isLoaded()) {
                Log.d(TAG, "Should not reload bravotra interstitial");
                return;
            }

            // Clearing showNow sends the coming ad to the stored callback rather than consuming
            // it. Clearing shouldReload lets step 172 hold that ad on later runs.
            interstitial.setShowNow(false);
            interstitial.setShouldReload(false);

            System.out.println(">>> Load bravotra interstitial 1");
            // The request starts not-ready and carries the consent answer current at this moment.
            interstitial.setAdReceived(false);
            interstitial.putConsent(activity);
            interstitialAd.b();
            AdsManager.updateLastLoadTime();
            Log.d(TAG, "Ask load bravotra interstitial");

        }
    }

    @Override
    public boolean showInterstitial(Activity currentActivity) {
        try {
            // A ready ad is consumed and counted, marked for reload, and reported with true.
            if (interstitial != null && isReady()) {
                shouldReload = true;
                AdsManager.incrementInterstitialCounter();
                interstitial.d();
                adReceived = false;
                return true;
            }
            // With no SDK object and a null activity, nothing is built and the method ends with
            // false.
            if (interstitial == null && currentActivity != null) {
                createInterstitial(currentActivity);
            }

            if (interstitial != null) {
                if (adReceived) {
                    shouldReload = true;
                    AdsManager.incrementInterstitialCounter();
                    interstitial.d();
                    adReceived = false;
                    return true;
                }

                //Should wait for onInterstitialLoaded
                shouldReload = false;
                showNow = true;
                adReceived = false;
                putConsent(currentActivity);
                interstitial.b();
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
        // Acts only on a ready ad: nothing is built or requested otherwise. The state is recorded
        // with markLowPriorityShown before the counter is incremented.
        if (interstitial != null && isReady()) {
            shouldReload = true;
            AdsManager.markLowPriorityShown(state);
            AdsManager.incrementInterstitialCounter();
            interstitial.d();
            adReceived = false;
            return true;
        }
        return false;
    }

    @Override
    public void pause(Activity activity) {

    }

    @Override
    public void resume(Activity activity) {

    }

    @Override
    public void destroy(Activity activity, boolean force) {
        // The callback is dropped even when the SDK object is kept because it belongs to another
        // activity.
        onInterstitialLoaded = null;

        // Only the ad built for this activity is released, unless force is set. The listener
        // is detached first so no later callback reaches this wrapper.
        if (interstitial != null && (mInterstitialActivityWeakRef.get() == activity || force)) {
            interstitial.a((InterstitialListener) null);
            Interstitial.a();
            interstitial = null;
        }
    }

    @Override
    public void cleanOnInterstitialLoadedListener() {
        Log.d(TAG, " cleanOnInterstitialLoadedListener");
        onInterstitialLoaded = null;
    }

    @Override
    public boolean isLoaded() {
        // destroy leaves adReceived untouched, but the null check makes this false once the object
        // is released.
        return interstitial != null && isReady();
    }

    public void onInterstitialLoaded(Interstitial ad) {
        Log.d(TAG, ">>> Interstitial bravotra ad received");
        // A null ad leaves every flag unchanged.
        if (ad != null) {
            adReceived = true;

            // showNow stays true after this path until LoadInterstitialRunnable clears it, so a
            // later arriving ad also takes this path.
            if (showNow) {
                shouldReload = true;
                AdsManager.incrementInterstitialCounter();
                AdsManager.updateLastInterstitialTime();
                ad.d();
                adReceived = false;
                return;
            }
            if (onInterstitialLoaded != null) {
                onInterstitialLoaded.run();
            }
        }
    }

    @Override
    public void onInterstitialFailed(String reason) {
        Log.d(TAG, ">>>> Interstitial bravotra ad failed : " + reason);
        // A failure only marks the wrapper for reload. adReceived is left as is, and no retry
        // starts here.
        shouldReload = true;
    }

    boolean isReady() {
        return adReceived;
    }

    @Override
    public void onInterstitialClicked() {
        Log.d(TAG, ">>> Interstitial bravotra clicked");
    }

    @Override
    public void onInterstitialClosed() {
    }

    public void onInterstitialShown() {
        Log.d(TAG, ">>> Interstitial bravotra shown");
    }

    public void onInterstitialFinished() {
        Log.d(TAG, ">>> Interstitial bravotra finished");
    }
}
