/*
 * Wraps a MoPubView banner as an IAdViewWrapper. Autorefresh is off, so each banner arrives only
 * through loadAd. The listener callbacks keep a count of loaded banners, a count of NO_FILL
 * failures and the loaded/loading flags that shouldForceBannerLoad reads. While no banner has ever
 * loaded, a failure makes the manager's imageView visible. Such a failure may also call
 * AndroidAdManager.changeAdSystem with the view's parent and layout params. destroy detaches the
 * listener, destroys the view and drops the activity and manager references.
 */
package com.valtavik.belote.utils.ads.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.DeviceUtils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class MopubAdViewWrapper implements IAdViewWrapper,
        MoPubView.BannerAdListener {
    private static final String TAG = "AdsMopub";
    private MoPubView adview = null;

    /**
     * Banners received since creation or the last resetNumLoadedAds. Zero is the condition that
     * enables the imageView and the changeAdSystem fallback in onBannerFailed.
     */
    private int numAdLoaded = 0;
    private boolean isBannerLoaded;
    private boolean isLoading;
    private AndroidAdManager adManager;
    /**
     * NO_FILL failures counted since the last successful banner; onBannerLoaded resets it.
     */
    private int noFillCounter = 0;
    private Activity activity;

    /**
     * Private: instances come only from createAdview, which also registers the wrapper as the
     * banner listener.
     */
    private MopubAdViewWrapper(Activity activity, MoPubView adView, AndroidAdManager manager) {
        this.adview = adView;
        this.adManager = manager;
        this.activity = activity;
    }

    private void increaseNotFillCounter() {
        noFillCounter++;
    }

    public static MopubAdViewWrapper createAdview(Activity currentActivity, AndroidAdManager manager) {
        MoPubView mAdView = new MoPubView(currentActivity);
        // The ad unit id is looked up under the "backup" key.
        mAdView.setAdUnitId(AdsManager.getConfig().getAdUnitId(currentActivity, "backup"));
        mAdView.setAutorefreshEnabled(false);

        mAdView.setVisibility(View.VISIBLE);
        MopubAdViewWrapper adViewWrapper = new MopubAdViewWrapper(currentActivity, mAdView, manager);

        mAdView.setBannerAdListener(adViewWrapper);
        AdmobAdViewWrapper.updateLayerType(mAdView);

        return adViewWrapper;
    }

    @Override
    public int getNumLoadedAds() {
        return numAdLoaded;
    }

    @Override
    public void resetNumLoadedAds() {
        numAdLoaded = 0;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void destroy() {
        if (adview != null) {
            adview.setBannerAdListener(null);
            adview.destroy();
            adview = null;
        }

        isBannerLoaded = false;
        isLoading = false;
        adManager = null;
        activity = null;
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public float getAdHeight(Activity activity) {
        return MopubAdViewWrapper.getAdHeightImpl(activity);
    }

    public static float getAdHeightImpl(Activity activity) {
        // Phones get 53. Tablets get 90, except a small tablet that is not also large, which gets
        // 65. For example, a tablet reporting both small and large gets 90.
        if (DeviceUtils.isTablet(activity)) {
            if (DeviceUtils.isSmallTablet(activity) && !DeviceUtils.isLargeTablet(activity)) {
                return 65;
            }
            return 90;

        } else {
            return 53;
        }
    }

    @Override
    public View getView() {
        return adview;
    }

    @Override
    public boolean loadAd() {
        // Returns false once destroy has released the view.
        if (adview == null) {
            return false;
        }
        try {
            adview.loadAd();
            // isLoading is set only after loadAd returns without throwing. On an exception, the
            // flags stay unchanged and the method returns false.
            isLoading = true;
            return true;
        } catch(Exception ex) {
            Log.e(TAG, "Cannot load mopub ad", ex);
            return false;
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        Log.d(TAG, "Mopub Ad received");
        numAdLoaded++;
        // A success ends the NO_FILL streak and hides the manager's imageView.
        noFillCounter = 0;
        isBannerLoaded = true;
        isLoading = false;
        AdsManager.incrementLoadCounter();
        if (adManager.imageView != null) {
            adManager.imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
        Log.d(TAG, "Mopub Ad error : " + errorCode);
        // Each failure resets AdsManager's refresh time and clears both flags, so
        // shouldForceBannerLoad returns true afterwards.
        AdsManager.resetRefreshTime();

        isBannerLoaded = false;
        isLoading = false;
        Log.d(TAG, "Mopub No ads to show : " + errorCode);
        if (numAdLoaded == 0 && adManager != null && adManager.imageView != null) {
            adManager.imageView.setVisibility(View.VISIBLE);
        }

        if (MoPubErrorCode.NO_FILL.equals(errorCode)) {
            increaseNotFillCounter();
            Log.d(TAG, "Increase Mopub no fill : " + noFillCounter);
        }

        //Change ads system if no ad were loaded at least once
        if (!MoPubErrorCode.NETWORK_INVALID_STATE.equals(errorCode)) {
            if (numAdLoaded == 0 && !MoPubErrorCode.UNSPECIFIED.equals(errorCode) && !MoPubErrorCode.NETWORK_NO_FILL.equals(errorCode)) {
                if (!MoPubErrorCode.NO_FILL.equals(errorCode) || noFillCounter >= 5) {
                    if(adManager != null) {
                        Log.d(TAG, "Changing adview system from MOPUB , error : " + errorCode);
                        adManager.changeAdSystem(activity, "mopub", (ViewGroup)adview.getParent(), adview.getLayoutParams());
                    }
                }
            }
        }
    }

    @Override
    public boolean shouldForceBannerLoad() {
        // True when no banner is loaded and no request is pending, for example right after
        // creation or after any failure.
        return !isBannerLoaded && !isLoading;
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {

    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {

    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {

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
    public boolean canMoveAdView() {
        return true;
    }

    @Override
    public boolean isNative() {
        return false;
    }
}
