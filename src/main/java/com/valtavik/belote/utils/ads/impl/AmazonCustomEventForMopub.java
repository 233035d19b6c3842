/*
 * Adapts an Amazon banner into a MoPub custom banner event. loadBanner builds an AdLayout, makes
 * this object its Amazon listener and starts a request, and the Amazon callbacks then report a
 * fill or a no-fill back through the MoPub listener kept in a field. The adView and listener
 * fields are shared between the load and the callbacks, so loadBanner must run first. A failed
 * load or an invalidate tears both down through destroy.
 */
package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valtavik.library.common.ads.AdsManager;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

public class AmazonCustomEventForMopub extends CustomEventBanner implements AdListener {
    private static final String TAG = "AdsAmazon";

    private AdLayout adView;
    private CustomEventBannerListener listener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                              Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // An Activity is needed to build the AdLayout; any other context reports an invalid state
        // to MoPub and creates no view.
        if (context instanceof Activity) {
            Log.d(TAG, "Request Amazon for mopub");
            // The app key is taken from the shared ads config and set again before each request.
            AdRegistration.setAppKey(AdsManager.getConfig().getAppKey());

            adView = createAmazonAdView((Activity) context);
            listener = customEventBannerListener;
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            adView.setTimeout(0);
            adView.setVisibility(View.VISIBLE);
            adView.setListener(this);

            final AdTargetingOptions adOptions = new AdTargetingOptions();

            // The advanced option is added only when the ads manager reports that non-personalised
            // ads are not in use.
            if (!AdsManager.isUsingNpa(context)) {
                adOptions.setAdvancedOption("aps_gdpr_pub_pref_li", "1");
            }

            adView.loadAd(adOptions);
            // The layer type is adjusted only on platform levels above Honeycomb.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                AdmobAdViewWrapper.updateLayerType(adView);
            }
        } else {
            customEventBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
        }
    }

    /**
     * Builds a full-width, wrap-content AdLayout that is visible and has no listener yet; the
     * caller attaches the listener.
     */
    protected static AdLayout createAmazonAdView(Activity activity) {
        AdLayout adView = new AdLayout(activity);

        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setTimeout(0);
        adView.setVisibility(View.VISIBLE);

        return adView;
    }

    @Override
    protected void onInvalidate() {
        destroy();
    }

    /**
     * Destroys the Amazon view if one was made and drops the MoPub listener, so later callbacks
     * reach no one; the adView field itself keeps its reference.
     */
    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        listener = null;
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError adError) {
        Log.d(TAG, "Amazon for mopub : AdFailedToLoad " + adError.getMessage());
        // The listener is null after destroy, so a late callback is ignored here.
        if (listener != null) {
            listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
        // The view is released right away, after MoPub has been told of the no-fill.
        destroy();
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // The shared load counter rises on every Amazon fill, even when the MoPub listener is
        // already gone.
        AdsManager.incrementLoadCounter();
        Log.d(TAG, "Amazon for mopub : AdLoaded ");
        if (listener != null) {
            listener.onBannerLoaded(adView);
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
