package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.DeviceUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Banner wrapper for AdMob, which is also its listener. AdMob mediation does its own fallback
 * (Amazon fills through AmazonCustomEvent), so a failure never switches ad systems: it only shows
 * the placeholder while no banner has loaded.
 */
public class AdmobAdViewWrapper extends AdListener implements IAdViewWrapper {
    private static final String TAG = "AdsAdmob";

    private AdView adview;
    private AndroidAdManager adManager;
    private int numAdLoaded = 0;
    private boolean isBannerLoaded;
    private boolean isLoading;

    private AdmobAdViewWrapper(AdView adview, AndroidAdManager adManager) {
        this.adview = adview;
        this.adManager = adManager;
    }

    public static AdmobAdViewWrapper createAdview(Activity activity, AndroidAdManager adManager) {
        AdView adView = new AdView(activity);
        adView.setAdSize(getAdSize(activity));
        AbstractAdsCustomInfosProvider config = AbstractAdsCustomInfosProvider.get();
        adView.setAdUnitId(config != null ? config.getAdMobBannerUnitId() : null);
        adView.setVisibility(View.VISIBLE);
        AdmobAdViewWrapper wrapper = new AdmobAdViewWrapper(adView, adManager);
        adView.setAdListener(wrapper);
        updateLayerType(adView);
        return wrapper;
    }

    /**
     * Ad views are drawn in software, which their web content needs on some devices.
     */
    public static void updateLayerType(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private static AdSize getAdSize(Context context) {
        return DeviceUtils.isTablet(context) ? AdSize.LEADERBOARD : AdSize.BANNER;
    }

    /**
     * 90 on tablets (leaderboard), 50 elsewhere (banner).
     */
    public static float getAdHeightImpl(Activity activity) {
        return getAdSize(activity).getHeight();
    }

    @Override
    public float getAdHeight(Activity activity) {
        return getAdHeightImpl(activity);
    }

    @Override
    public boolean loadAd() {
        if (adview == null) {
            return false;
        }
        // The "npa" extra set to "1" asks for non-personalized ads.
        Bundle extras = new Bundle();
        if (AdsManager.isUsingNpa(adview.getContext())) {
            extras.putString("npa", "1");
        }
        adview.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
        isLoading = true;
        return true;
    }

    @Override
    public void onAdLoaded() {
        Log.d(TAG, "Admob Ad received");
        numAdLoaded++;
        isBannerLoaded = true;
        isLoading = false;
        AdsManager.incrementLoadCounter();
        if (adManager != null && adManager.imageView != null) {
            adManager.imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d(TAG, "Admob Ad error : " + errorCode);
        AdsManager.resetRefreshTime();
        isBannerLoaded = false;
        isLoading = false;
        if (numAdLoaded == 0 && adManager != null && adManager.imageView != null) {
            adManager.imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean shouldForceBannerLoad() {
        return !isBannerLoaded && !isLoading;
    }

    @Override
    public void destroy() {
        if (adview != null) {
            adview.setAdListener(null);
            adview.destroy();
            adview = null;
        }
        isBannerLoaded = false;
        isLoading = false;
        adManager = null;
    }

    @Override
    public void pause() {
        if (adview != null) {
            adview.pause();
        }
    }

    @Override
    public void resume() {
        if (adview != null) {
            adview.resume();
        }
    }

    @Override
    public View getView() {
        return adview;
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
    public boolean isNative() {
        return false;
    }

    @Override
    public boolean canMoveAdView() {
        return true;
    }

    @Override
    public void onAdAttachedToParent() {
        Log.d(TAG, "Admob Ad onAdAttachedToParent");
    }

    @Override
    public void beforeAdDetachedToParent() {
        Log.d(TAG, "Admob Ad beforeAdDetachedToParent");
    }
}
