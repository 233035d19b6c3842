/*
 * Wraps a Bravotra banner behind IAdViewWrapper. createAdview builds a 320 by 50 banner, fills a
 * request-parameter object with consent values and hands the wrapper to the banner so it gets the
 * banner callbacks; loadAd refreshes the consent value and starts a request. The callbacks keep
 * isBannerLoaded, isLoading, the fill count and the no-fill count, which shouldForceBannerLoad and
 * the manager's placeholder image depend on. destroy passes null to the banner in the wrapper's
 * place and drops the banner, manager and activity.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdsManager;
import com.bravotra.sdk.banner.Banner;
import com.bravotra.sdk.d.c;

/**
 * Bravotra banner wrapper that receives the banner callbacks itself. Ten or more no-fills since the
 * last fill make the next error ask the manager to switch ad systems.
 */
public class BravotraAdViewWrapper implements IAdViewWrapper, Banner.a {
    private static final String TAG = "AdsMopub";

    private Banner adview;
    /**
     * Kept so loadAd can update the consent value on the same object the banner was given.
     */
    private c requestParams;
    private AndroidAdManager adManager;
    private Activity activity;
    /**
     * Counts fills since the last reset; while it is zero, errors show the manager's placeholder
     * image.
     */
    private int numAdLoaded = 0;
    private int noFillCounter = 0;

    private boolean isBannerLoaded;
    private boolean isLoading;

    private BravotraAdViewWrapper(Activity activity, Banner adview, AndroidAdManager adManager) {
        this.adview = adview;
        this.adManager = adManager;
        this.activity = activity;
    }

    private void increaseNotFillCounter() {
        noFillCounter++;
    }

    public static BravotraAdViewWrapper createAdview(Activity activity, AndroidAdManager adManager) {

        // The size is fixed and the zone id comes from the shared config; the 50 height matches
        // what getAdHeightImpl returns.
        Banner banner = new Banner(activity, 320, 50, AdsManager.getConfig().getZoneId(), null);
        banner.a(25);

        c requestParams = new c();
        requestParams.a("gdpr", "1");

        // The consent value is "0" when non-personalised ads are in use and "1" otherwise; loadAd
        // recomputes it before each request.
        if (AdsManager.isUsingNpa(activity)) {
            requestParams.a("gdpr_consent", "0");
        } else {
            requestParams.a("gdpr_consent", "1");
        }

        banner.a(requestParams);

        banner.setVisibility(View.VISIBLE);
        banner.setGravity(Gravity.CENTER_HORIZONTAL);
        BravotraAdViewWrapper wrapper = new BravotraAdViewWrapper(activity, banner, adManager);
        wrapper.requestParams = requestParams;
        // The wrapper is fully built, with its request parameters set, before the banner receives
        // it.
        banner.a(wrapper);

        AdmobAdViewWrapper.updateLayerType(banner);

        return wrapper;
    }

    @Override
    public int getNumLoadedAds() {
        return numAdLoaded;
    }

    @Override
    public void resetNumLoadedAds() {
        numAdLoaded = 0;
    }

    @Override
    public void destroy() {
        if (null != adview) {
            adview.a((Banner.a) null);
            adview = null;
        }
        isBannerLoaded = false;
        isLoading = false;
        adManager = null;
        activity = null;
    }

    @Override
    public float getAdHeight(Activity activity) {
        return getAdHeightImpl(activity);
    }

    @Override
    public void pause() {
        if (adview != null) {
            adview.c();
        }
    }

    @Override
    public void resume() {
        if (adview != null) {
            adview.d();
        }
    }

    @Override
    public View getView() {
        return adview;
    }

    @Override
    public boolean loadAd() {
        if (adview == null) {
            return false;
        }
        try {
            // The consent answer as it stands now, for this request and the refreshes after it.
            requestParams.a("gdpr_consent", AdsManager.isUsingNpa(activity) ? "0" : "1");
            adview.a();
            isLoading = true;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Cannot load mopub ad", e);
            return false;
        }
    }

    @Override
    public boolean shouldForceBannerLoad() {
        // A load is forced only when no banner is showing and no request is in flight; e.g. after
        // an error both flags are false, so this returns true.
        return !isBannerLoaded && !isLoading;
    }

    @Override
    public void onAdAttachedToParent() {
        Log.d(TAG, "Mopub Ad onAdAttachedToParent");
    }

    @Override
    public void beforeAdDetachedToParent() {
        Log.d(TAG, "Mopub Ad beforeAdDetachedToParent");
    }

    @Override
    public boolean isNative() {
        return false;
    }

    @Override
    public boolean canMoveAdView() {
        return true;
    }

    /**
     * Limited to KitKat and later platform levels.
     */
    public static boolean canUse() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public void onBannerError(Banner banner, Exception e) {
        Log.d(TAG, "Bravotra Ad error : " + e.getMessage());
        // Every error, whether a no-fill or not, resets the manager's refresh time and clears both
        // state flags.
        AdsManager.resetRefreshTime();
        isBannerLoaded = false;
        isLoading = false;

        // Only errors whose message contains that text count as no-fills; other errors leave the
        // counter unchanged.
        if(e.getMessage() != null && e.getMessage().contains("No Ad Available")) {
            increaseNotFillCounter();
            Log.d(TAG, "Increase Bravotra no fill : " + noFillCounter);
        }

        Log.d(TAG, "Bravotra No ads to show : " + e.getMessage());
        // The placeholder image is shown only while this wrapper has had no fill since the last
        // reset.
        if (numAdLoaded == 0 && adManager != null && adManager.imageView != null) {
            adManager.imageView.setVisibility(View.VISIBLE);
        }

        // Only a fill resets the counter, so e.g. nine no-fills and then one more error with that
        // text reach ten and trigger the switch; onNoFill also raises the counter, but the
        // threshold is checked only here.
        if (noFillCounter >= 10) {
            Log.d(TAG, "Changing adview system from BRAVOTRA, error : " + e.getMessage());
            adManager.changeAdSystem(activity, "bravotra", (ViewGroup) adview.getParent(), adview.getLayoutParams());
        }
    }

    public void onBannerClicked(Banner banner) {

    }

    public void onBannerFinished() {

    }

    public void onBannerLoaded(Banner banner) {
        Log.d(TAG, "Bravotra Ad received");
        // A fill ends the no-fill streak, marks the banner as showing and hides the placeholder
        // image.
        numAdLoaded++;
        if (adview != null) {
            adview.a(90);
        }
        noFillCounter = 0;
        isBannerLoaded = true;
        isLoading = false;
        AdsManager.incrementLoadCounter();
        if (adManager.imageView != null) {
            adManager.imageView.setVisibility(View.GONE);
        }
    }

    public void onBannerClosed(Banner banner) {

    }

    /**
     * Counts a no-fill without touching the loading flags or checking the switch threshold.
     */
    public void onNoFill(Banner banner) {
        increaseNotFillCounter();
        Log.d(TAG, "Increase Bravotra no fill : " + noFillCounter);
    }

    /**
     * The height is fixed and does not depend on the activity.
     */
    public static float getAdHeightImpl(Activity activity) {
        return 50;
    }
}
