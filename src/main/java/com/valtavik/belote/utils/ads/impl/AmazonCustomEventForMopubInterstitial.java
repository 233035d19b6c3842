/*
 * Wraps an Amazon interstitial as a MoPub custom interstitial event and also registers it with the
 * shared ads manager as an ad view. loadInterstitial replaces any earlier ad, starts a new request
 * and sets this object as the Amazon listener. onAdLoaded sets adReceived and tells MoPub, and
 * showInterstitial shows the ad only once that flag is set. destroy, also reached through
 * onInvalidate, unregisters from the manager and drops the Amazon ad.
 */
package com.valtavik.belote.utils.ads.impl;

import android.content.Context;
import android.util.Log;

import com.valtavik.library.common.ads.AdView;
import com.valtavik.library.common.ads.AdsManager;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AmazonCustomEventForMopubInterstitial extends CustomEventInterstitial implements AdView, AdListener {

    private static final String TAG = "AdsInterstitialAmazon";

    private InterstitialAd interstitial;
    private CustomEventInterstitialListener listener;
    /**
     * Set by the Amazon load callbacks; showInterstitial checks it before showing.
     */
    private boolean adReceived;

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras, Map<String, String> serverExtras) {

        // A second load on the same object first tears down the previous ad and listener, so only
        // one request is live.
        if (interstitial != null) {
            destroy();
        }
        try {
            AdRegistration.setAppKey(AdsManager.getConfig().getAppKey());
            this.listener = customEventInterstitialListener;

            Log.d(TAG, "Request Interstitial Custom Amazon (mopub event) ad " + context);

            interstitial = new InterstitialAd(context);
            interstitial.setTimeout(5000);
            interstitial.setListener(this);

            // Registered before the request so the manager can reach this view until destroy
            // removes it.
            AdsManager.addAdView(this);

            AdTargetingOptions targetingOptions = new AdTargetingOptions();
            if (!AdsManager.isUsingNpa(context)) {
                targetingOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
            }
            interstitial.loadAd(targetingOptions);

        } catch (Throwable ignored) {
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void showInterstitial() {
        Log.d(TAG, "Show Amazon interstitial");

        // The last-interstitial time is updated on every call, even when nothing is shown.
        AdsManager.updateLastInterstitialTime();
        if (interstitial != null && adReceived) {
            interstitial.showAd();
            AdsManager.incrementInterstitialCounter();
            if (listener != null) {
                listener.onInterstitialShown();
            }
        }
    }

    @Override
    protected void onInvalidate() {
        destroy();
    }

    @Override
    public void destroy() {
        // Clearing the listener first means any callback arriving during or after teardown is
        // dropped.
        this.listener = null;
        AdsManager.removeAdView(this);

        if (interstitial != null) {
            // adReceived is not cleared here, but showInterstitial also needs a non-null
            // interstitial, so nothing is shown after destroy.
            interstitial.setListener(null);
            interstitial = null;
        }
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        Log.d(TAG, "Amazon interstitial (for mopub) failed to load");
        // Clearing the flag keeps showInterstitial from showing after a failed reload.
        adReceived = false;
        if (listener != null) {
            listener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d(TAG, "Amazon interstitial (for mopub) loaded");
        adReceived = true;
        if (listener != null) {
            listener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdCollapsed(Ad ad) {

    }

    @Override
    public void onAdDismissed(Ad ad) {

    }

    @Override
    public void onAdExpanded(Ad ad) {

    }
}
