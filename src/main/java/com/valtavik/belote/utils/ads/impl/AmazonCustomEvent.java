/*
 * Bridges Amazon Mobile Ads into the app in two roles: as an AdMob mediation custom event serving
 * banners and interstitials, and as a banner view wrapper built by createAdview for the app's ad
 * manager. One instance is the Amazon listener for whatever it holds, and onAdLoaded and
 * onAdFailedToLoad route to interstitial handling whenever the interstitial field is set, to
 * banner handling otherwise. Results are forwarded to the mediation listener given with the
 * matching request. The instance registers with AdsManager when an ad is created or loaded and
 * removes itself in destroy. The "aps_gdpr_pub_pref_li" option is added to a request only when
 * AdsManager reports personalised ads are allowed.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdView;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.library.view.ViewUtils;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomEvent implements IAdViewWrapper, AdView, AdListener, CustomEventBanner, CustomEventInterstitial {

    private static final String TAG = "AdsAmazon";
    private AdLayout adView;
    /**
     * Together with isLoading this feeds shouldForceBannerLoad.
     */
    private boolean isBannerLoaded;
    private boolean isLoading;
    private CustomEventBannerListener listener;
    private AndroidAdManager adManager;
    /**
     * Banner loads reported to a mediation listener since the last resetNumLoadedAds.
     */
    private int numAdLoaded = 0;
    /**
     * Set by onInterstitialAdLoaded and required by showInterstitial.
     */
    private boolean interstitialLoaded;
    private CustomEventInterstitialListener customEventInterstitialListener;
    private InterstitialAd interstitial;
    /**
     * Snapshot taken in createAdview and read only by loadAd.
     */
    private boolean useNPA;
    private int noFillCounter = 0;

    /**
     * AdMob mediation builds custom events through a public no-argument constructor; such an
     * instance has no view until requestBannerAd creates one.
     */
    public AmazonCustomEvent() {
    }

    /**
     * The context is accepted but not stored.
     */
    private AmazonCustomEvent(Context context, AdLayout adView, AndroidAdManager adManager) {
        this.adView = adView;
        this.adManager = adManager;
    }

    public static AmazonCustomEvent createAdview(Activity activity, AndroidAdManager adManager) {
        AdLayout adView = createAmazonAdView(activity);
        AmazonCustomEvent amazonCustomEvent = new AmazonCustomEvent(activity, adView, adManager);
        adView.setListener(amazonCustomEvent);
        // Consent is read once here, so later changes do not affect loadAd on this view.
        amazonCustomEvent.useNPA = AdsManager.isUsingNpa(activity);
        // Replaces the height set by createAmazonAdView with WRAP_CONTENT.
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setTimeout(8000);
        adView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            AdmobAdViewWrapper.updateLayerType(adView);
        }
        return amazonCustomEvent;

    }

    public static void init() {
    }

    /**
     * Also used by requestBannerAd to reset before a new banner; interstitialLoaded and
     * numAdLoaded are left unchanged.
     */
    @Override
    public void destroy() {
        if (adView != null) {
            adView.setListener(null);
            adView.destroy();
            adView = null;
        }
        isBannerLoaded = false;
        isLoading = false;
        adManager = null;
        customEventInterstitialListener = null;
        interstitial = null;
        listener = null;
        AdsManager.removeAdView(this);
    }

    @Override
    public void beforeAdDetachedToParent() {
    }

    @Override
    public void onAdAttachedToParent() {
    }

    @Override
    public boolean canMoveAdView() {
        return true;
    }

    /**
     * Gives the Amazon interstitial a 7-second timeout and makes this instance its listener.
     */
    public void createInterstitial(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setTimeout(7000);
        interstitial.setListener(this);
        AdsManager.addAdView(this);
    }

    /**
     * Reuses an existing interstitial and only creates one when none is held.
     */
    public void loadInterstitial(Activity activity, Runnable interstitialRunnable) {
        if (interstitial == null) {
            createInterstitial(activity);
        }

        AdTargetingOptions targetingOptions = new AdTargetingOptions();
        if (!AdsManager.isUsingNpa(activity)) {
            targetingOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
        }
        interstitial.loadAd(targetingOptions);
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {
        if (interstitial != null) {
            // While the previous interstitial is still loading or showing, this request is
            // answered with NO_FILL through this request's own listener, and
            // nothing new loads. Otherwise the old ad is detached and dropped, and a new one is
            // created.
            if ((interstitial.isLoading() || interstitial.isShowing()) && customEventInterstitialListener != null) {
                customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            interstitial.setListener(null);
            interstitial = null;
        }

        if (context instanceof Activity) {
            Log.d(TAG, "Request Interstitial Custom AMAZON ad " + context);
            // Reset so showInterstitial refuses until the new ad reports loaded.
            interstitialLoaded = false;
            this.customEventInterstitialListener = customEventInterstitialListener;
            loadInterstitial(((Activity) context), null);
        } else {
            Log.w(TAG, "Cannot load Amazon ad : not an activity " + context);
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    public void showInterstitial() {
        // Does nothing until an ad has loaded; onAdOpened is reported right after showAd is
        // called.
        if (interstitial != null && interstitialLoaded) {
            AdsManager.incrementInterstitialCounter();
            interstitial.showAd();

            if (this.customEventInterstitialListener != null) {
                Log.d(TAG, "Amazon : show Interstitial");
                this.customEventInterstitialListener.onAdOpened();
            }
        }
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener eventListener, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle bundle) {

        // Dropping the interstitial here makes later Amazon callbacks on this instance take the
        // banner branch.
        destroy();
        // Init Amazon ads
        if (context instanceof Activity) {
            Log.d(TAG, "Amazon : Ad requested ");
            this.listener = eventListener;
            this.adView = createAmazonAdView((Activity) context);
            this.adView.setListener(this);
            AdTargetingOptions targetingOptions = new AdTargetingOptions();
            if (!AdsManager.isUsingNpa(context)) {
                targetingOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
            }

            adView.loadAd(targetingOptions);
            // Stays true until a load or failure callback clears it.
            isLoading = true;
        } else {
            Log.w(TAG, "Cannot load Amazon ad : not an activity " + context);
            eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    protected static AdLayout createAmazonAdView(Activity activity) {
        // DISPLAY THE AMAZON AD
        AdLayout adView = new AdLayout(activity);

        // Height comes from getAdHeightImpl in dp, converted to pixels, unless the device uses a
        // wrap-content ad height.
        int pixelHeight = ViewUtils.dpToPx(activity, (int) getAdHeightImpl(activity));
        if (DeviceUtils.useWrapContentAdHeight(activity)) {
            pixelHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixelHeight));
        adView.setTimeout(8000);
        adView.setVisibility(View.VISIBLE);
        return adView;
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        // Both collapse and dismiss report onAdClosed to mediation.
        if (customEventInterstitialListener != null) {
            Log.d(TAG, "Amazon : Interstitial ad collapsed");
            customEventInterstitialListener.onAdClosed();
        }
    }

    @Override
    public void onAdDismissed(Ad ad) {
        if (customEventInterstitialListener != null) {
            Log.d(TAG, "Amazon : Interstitial ad dismissed");
            customEventInterstitialListener.onAdClosed();
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        // A held interstitial claims every failure, even one raised by a banner view using this
        // listener.
        if (interstitial != null) {
            onInterstitialAdFailedToLoad(ad, error);
        } else {
            isLoading = false;
            isBannerLoaded = false;
            // The instance destroys itself only when a banner listener exists; a wrapper built by
            // createAdview keeps its view for another loadAd.
            Log.d(TAG, "Amazon : AdFailedToLoad " + error.getMessage());
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                destroy();
            }
        }
    }

    public void onInterstitialAdFailedToLoad(Ad ad, AdError error) {
        Log.d(TAG, "Amazon Interstitial : AdFailedToLoad " + error.getMessage());
        // Every Amazon error is reported to mediation as NO_FILL.
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }

        interstitialLoaded = false;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // Re-registers on each load, since destroy removed the instance from AdsManager.
        AdsManager.addAdView(this);
        if (interstitial != null) {
            onInterstitialAdLoaded(ad, adProperties);
        } else {
            isBannerLoaded = true;
            isLoading = false;
            Log.d(TAG, "Amazon : AdLoaded ");
            if (listener != null) {
                // Counts only loads reported to a mediation listener, and hides the manager's
                // placeholder image first.
                numAdLoaded++;
                AdsManager.incrementLoadCounter();
                if (adManager != null && adManager.imageView != null) {
                    adManager.imageView.setVisibility(View.GONE);
                }
                listener.onAdLoaded(adView);
            }
        }
    }

    private void onInterstitialAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d(TAG, "Amazon Interstitial : AdLoaded ");
        if (customEventInterstitialListener != null) {
            customEventInterstitialListener.onAdLoaded();
        }

        interstitialLoaded = true;
    }

    @Override
    public void pause() {
        //Nothing to do
    }

    @Override
    public void resume() {
        //Nothing to do
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        destroy();
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public boolean loadAd() {
        // Returns false without a view; otherwise returns Amazon's result for the reload, using
        // the consent snapshot from creation.
        if (adView == null) {
            return false;
        } else {
            isLoading = true;
            AdTargetingOptions targetingOptions = new AdTargetingOptions();
            if (!useNPA) {
                targetingOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
            }
            return adView.loadAd(targetingOptions);
        }
    }

    @Override
    public boolean isNative() {
        return false;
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
    public float getAdHeight(Activity activity) {
        return getAdHeightImpl(activity);
    }

    /**
     * In dp: a large landscape screen without wrap-content height gives 65, any other large screen
     * 90, and a screen that is not large 53.
     */
    public static float getAdHeightImpl(Activity activity) {
        float adHeight;
        if (DeviceUtils.isLargeScreen(activity)) {
            adHeight = DeviceUtils.isLandscape(activity) && !DeviceUtils.useWrapContentAdHeight(activity) ? 65 : 90;
        } else {
            adHeight = 53;
        }

        return adHeight;
    }

    @Override
    public boolean shouldForceBannerLoad() {
        // Asks for a forced load only when idle with no banner loaded, e.g. after a failure reset
        // both flags.
        return !isLoading && !isBannerLoaded;
    }
}
