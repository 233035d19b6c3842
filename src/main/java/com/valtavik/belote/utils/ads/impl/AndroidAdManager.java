package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valtavik.library.common.ads.AdConsentCallbacks;
import com.valtavik.library.common.ads.AdProvider;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.ads.ConsentDialog;
import com.valtavik.library.common.ads.RewardVideoListener;
import com.amazon.device.ads.AdRegistration;
import com.google.android.gms.ads.MobileAds;

/**
 * The app's AdProvider. It shows one banner system at a time, in a holder that also has the
 * placeholder image, and uses one interstitial system, which also gives the reward video.
 * Banner systems are tried in the order of BANNER_SYSTEMS: the in-house bravotra (from KitKat),
 * mopub with the backup unit, admob, amazon; a wrapper that keeps failing asks changeAdSystem for
 * the next one. The interstitial system is admob, the one with reward videos. The debug
 * preference forcedAdSystem, set to one of these names, selects that system for both.
 */
public class AndroidAdManager implements AdProvider {
    private static final String TAG = "Ads";
    static final String FORCED_AD_SYSTEM = "forcedAdSystem";
    static final String BRAVOTRA = "bravotra";
    static final String MOPUB = "mopub";
    static final String ADMOB = "admob";
    static final String AMAZON = "amazon";
    private static final String[] BANNER_SYSTEMS = {BRAVOTRA, MOPUB, ADMOB, AMAZON};

    /**
     * The placeholder of the banner holder in view, or null: the wrappers hide it once a banner
     * has loaded and show it again on a failure while none has.
     */
    ImageView imageView;

    private Application app;
    private String forcedSystem;
    private IAdViewWrapper adViewWrapper;
    private String bannerSystem;
    private Activity bannerActivity;
    private IInterstitialWrapper interstitialWrapper;
    private String interstitialSystem;

    public AndroidAdManager() {
    }

    @Override
    public void initApp(Application app) {
        this.app = app;
        AbstractAdsCustomInfosProvider config = AbstractAdsCustomInfosProvider.get();
        MobileAds.initialize(app, config != null ? config.getAdMobAppId() : null);
        AdRegistration.setAppKey(AdsManager.getConfig().getAppKey());
    }

    /**
     * The ad-free edition of a game has ".adless" in its package name (AppUtils.getAdlessMarketUrl).
     */
    @Override
    public boolean hasAds() {
        return (app == null) || !app.getPackageName().contains(".adless");
    }

    @Override
    public void initAds(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String forced = prefs.getString(FORCED_AD_SYSTEM, "");
        forcedSystem = (isUsable(forced) ? forced : null);
        // A newly forced banner system replaces the one in view at the next createAds.
        if (adViewWrapper != null && forcedSystem != null && !forcedSystem.equals(bannerSystem)) {
            destroyBanner();
        }

        String system = (forcedSystem != null ? forcedSystem : ADMOB);
        if (!system.equals(interstitialSystem)) {
            if (interstitialWrapper != null) {
                interstitialWrapper.destroy(activity, true);
            }
            interstitialWrapper = createInterstitialWrapper(system);
            interstitialSystem = system;
        }
        interstitialWrapper.updateIntersticial(activity, prefs.getBoolean("IsVideoLessInt", false));
    }

    private static boolean isUsable(String system) {
        if (BRAVOTRA.equals(system)) {
            return BravotraAdViewWrapper.canUse();
        }
        return MOPUB.equals(system) || ADMOB.equals(system) || AMAZON.equals(system);
    }

    private static IInterstitialWrapper createInterstitialWrapper(String system) {
        if (BRAVOTRA.equals(system)) {
            return new BravotraInterstitial();
        } else if (MOPUB.equals(system)) {
            return new MopubInterstitial();
        } else if (AMAZON.equals(system)) {
            return new AmazonInterstitial();
        }
        return new AdmobInterstitial();
    }

    private IInterstitialWrapper interstitial(Activity activity) {
        if (interstitialWrapper == null) {
            initAds(activity);
        }
        return interstitialWrapper;
    }

    /**
     * The forced system unless it is the failed one, else the first usable system after
     * failedSystem in BANNER_SYSTEMS (from the start when null); null when none is left.
     */
    private String pickBannerSystem(String failedSystem) {
        if (forcedSystem != null && !forcedSystem.equals(failedSystem)) {
            return forcedSystem;
        }
        int start = 0;
        for (int i = 0; i < BANNER_SYSTEMS.length; i++) {
            if (BANNER_SYSTEMS[i].equals(failedSystem)) {
                start = i + 1;
            }
        }
        for (int i = start; i < BANNER_SYSTEMS.length; i++) {
            if (isUsable(BANNER_SYSTEMS[i])) {
                return BANNER_SYSTEMS[i];
            }
        }
        return null;
    }

    private IAdViewWrapper createAdViewWrapper(Activity activity, String system) {
        bannerSystem = system;
        bannerActivity = activity;
        if (BRAVOTRA.equals(system)) {
            return BravotraAdViewWrapper.createAdview(activity, this);
        } else if (MOPUB.equals(system)) {
            return MopubAdViewWrapper.createAdview(activity, this);
        } else if (AMAZON.equals(system)) {
            return AmazonCustomEvent.createAdview(activity, this);
        }
        return AdmobAdViewWrapper.createAdview(activity, this);
    }

    /**
     * In dp; before any banner exists, the height of the system createAds would show.
     */
    @Override
    public float getAdHeight(Activity activity) {
        if (!hasAds()) {
            return 0;
        }
        if (adViewWrapper != null) {
            return adViewWrapper.getAdHeight(activity);
        }
        String system = pickBannerSystem(null);
        if (BRAVOTRA.equals(system)) {
            return BravotraAdViewWrapper.getAdHeightImpl(activity);
        } else if (MOPUB.equals(system)) {
            return MopubAdViewWrapper.getAdHeightImpl(activity);
        } else if (AMAZON.equals(system)) {
            return AmazonCustomEvent.getAdHeightImpl(activity);
        }
        return AdmobAdViewWrapper.getAdHeightImpl(activity);
    }

    @Override
    public boolean createAds(final Activity activity, final ViewGroup adContainerView, final ViewGroup.LayoutParams layoutParams) {
        if (!hasAds() || adContainerView == null) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                attachBanner(activity, adContainerView, layoutParams);
            }
        });
        return true;
    }

    /**
     * Puts the banner, made on first use, in a holder with the placeholder, which stays visible
     * until the banner has loaded, and adds the holder to container.
     */
    private void attachBanner(Activity activity, ViewGroup container, ViewGroup.LayoutParams layoutParams) {
        if (adViewWrapper == null) {
            adViewWrapper = createAdViewWrapper(activity, pickBannerSystem(null));
        }
        bannerActivity = activity;
        detachBanner();

        FrameLayout holder = new FrameLayout(activity);
        imageView = new ImageView(activity);
        int image = AdsManager.getConfig().getImageBanner(activity);
        if (image != 0) {
            imageView.setImageResource(image);
        }
        imageView.setVisibility(adViewWrapper.getNumLoadedAds() > 0 ? View.GONE : View.VISIBLE);
        holder.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        holder.addView(adViewWrapper.getView());
        container.addView(holder, layoutParams);
        adViewWrapper.onAdAttachedToParent();
    }

    /**
     * Takes the banner's holder out of its container; the banner is kept for the next createAds.
     */
    private void detachBanner() {
        View view = (adViewWrapper != null ? adViewWrapper.getView() : null);
        if (view != null && view.getParent() instanceof ViewGroup) {
            adViewWrapper.beforeAdDetachedToParent();
            ViewGroup holder = (ViewGroup) view.getParent();
            holder.removeView(view);
            if (holder.getParent() instanceof ViewGroup) {
                ((ViewGroup) holder.getParent()).removeView(holder);
            }
        }
        imageView = null;
    }

    private void destroyBanner() {
        if (adViewWrapper != null) {
            detachBanner();
            adViewWrapper.destroy();
            adViewWrapper = null;
        }
        bannerSystem = null;
        bannerActivity = null;
    }

    /**
     * Replaces the failing banner system in view by the next one, in the same place, and loads
     * it. A report from a system no longer in view is ignored.
     */
    public void changeAdSystem(final Activity activity, final String failedSystem, final ViewGroup parent, final ViewGroup.LayoutParams layoutParams) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adViewWrapper == null || !failedSystem.equals(bannerSystem)) {
                    return;
                }
                String system = pickBannerSystem(failedSystem);
                if (system == null) {
                    return;
                }
                Log.i(TAG, "Banner system " + failedSystem + " replaced by " + system);
                IAdViewWrapper failed = adViewWrapper;
                if (parent != null && failed.getView() != null) {
                    failed.beforeAdDetachedToParent();
                    parent.removeView(failed.getView());
                }
                failed.destroy();

                adViewWrapper = createAdViewWrapper(activity, system);
                if (parent != null) {
                    parent.addView(adViewWrapper.getView(), layoutParams);
                    adViewWrapper.onAdAttachedToParent();
                }
                if (adViewWrapper.loadAd()) {
                    AdsManager.updateLastRefreshTime();
                }
            }
        });
    }

    /**
     * Loads at once when the banner shows nothing, else when the refresh is due: after the short
     * time while no banner has loaded yet, after the full one otherwise.
     */
    @Override
    public boolean loadAds(Activity activity) {
        if (!hasAds()) {
            return false;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adViewWrapper == null) {
                    return;
                }
                boolean due = adViewWrapper.shouldForceBannerLoad()
                        || (adViewWrapper.getNumLoadedAds() == 0 ? AdsManager.isShortRefreshDue() : AdsManager.isRefreshDue());
                if (due && adViewWrapper.loadAd()) {
                    AdsManager.updateLastRefreshTime();
                }
            }
        });
        return true;
    }

    @Override
    public void moveAdsActivity(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adViewWrapper == null) {
                    return;
                }
                if (adViewWrapper.canMoveAdView()) {
                    detachBanner();
                } else {
                    destroyBanner();
                }
            }
        });
    }

    @Override
    public void destroyAllAds(Activity activity) {
        destroyBanner();
        if (interstitialWrapper != null) {
            interstitialWrapper.destroy(activity, true);
        }
    }

    @Override
    public void loadInterstitialAds(Activity activity, boolean fromSplash, Runnable runnable) {
        if (hasAds()) {
            interstitial(activity).loadInterstitial(activity, runnable);
        }
    }

    /**
     * Shows a ready interstitial once the interstitial cooldown is over; a call off the main
     * thread is moved there and returns false.
     */
    @Override
    public boolean showInterstitialAds(final Activity activity) {
        if (!hasAds() || !AdsManager.isInterstitialCooldownOver()) {
            return false;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showInterstitialAds(activity);
                }
            });
            return false;
        }
        if (interstitial(activity).showInterstitial(activity)) {
            AdsManager.updateLastInterstitialTime();
            return true;
        }
        return false;
    }

    @Override
    public boolean showLowPriorityInterstitialAds(Activity activity, String source) {
        if (hasAds() && interstitial(activity).showLowPriorityInterstitialAds(activity, source)) {
            AdsManager.updateLastInterstitialTime();
            return true;
        }
        return false;
    }

    /**
     * Without ads the listener hears onRewarded, the wrappers' report of no video.
     */
    @Override
    public void loadRewardVideoAds(Activity activity, RewardVideoListener listener) {
        if (hasAds()) {
            interstitial(activity).createRewardVideo(activity, listener);
        } else {
            listener.onRewarded();
        }
    }

    @Override
    public void showRewardVideoAds(Activity activity) {
        if (hasAds()) {
            interstitial(activity).showRewardVideo(activity);
        }
    }

    /**
     * At start-up (testMode) the consent form shows only while no choice is stored; from the
     * options it always shows. The ad-free choice is offered unless tagForUnderAgeOfConsent.
     */
    @Override
    public void checkConsentInformation(final Activity activity, final AdConsentCallbacks callbacks, boolean testMode, final boolean tagForUnderAgeOfConsent) {
        if (!hasAds() || (testMode && !AdsManager.isNpaUnset(activity))) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    new ConsentDialog(activity, !tagForUnderAgeOfConsent, callbacks).show();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed(Activity activity) {
        return false;
    }

    @Override
    public void onCreateActivity(Activity activity) {
    }

    @Override
    public void onStartActivity(Activity activity) {
    }

    @Override
    public void onStopActivity(Activity activity) {
    }

    @Override
    public void onPauseActivity(Activity activity) {
        if (adViewWrapper != null) {
            adViewWrapper.pause();
        }
        if (interstitialWrapper != null) {
            interstitialWrapper.pause(activity);
        }
    }

    @Override
    public void onResumeActivity(Activity activity) {
        if (adViewWrapper != null) {
            adViewWrapper.resume();
        }
        if (interstitialWrapper != null) {
            interstitialWrapper.resume(activity);
        }
    }

    /**
     * Drops the interstitial made for this activity, and the banner if it was last put in view here.
     */
    @Override
    public void onDestroyActivity(Activity activity) {
        if (interstitialWrapper != null) {
            interstitialWrapper.destroy(activity, false);
        }
        if (bannerActivity == activity) {
            destroyBanner();
        }
    }
}
