package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.content.Context;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.R;
import com.valtavik.library.common.ads.AdsConfig;
import com.valtavik.library.common.ads.AdsManager;

/**
 * The ad ids and links of a game. A game supplies its ids through the abstract getters; this base
 * answers the names the ad wrappers read: the AdMob interstitial and reward video units are the
 * game's AdMob ones, and the ids no game supplies are placeholders.
 */
public abstract class AbstractAdsCustomInfosProvider implements AdsConfig {

    /**
     * The game's ad ids behind AdsManager.getConfig(), or null when the app gave none.
     */
    static AbstractAdsCustomInfosProvider get() {
        AdsConfig config = AdsManager.getConfig();
        return (config instanceof AbstractAdsCustomInfosProvider ? (AbstractAdsCustomInfosProvider) config : null);
    }

    public abstract int getAdsLoadMode();

    public abstract String getSecondaryAdUnitId(Context context);

    public abstract String getStartAppId(Context context);

    public abstract String getAdMobBannerUnitId();

    public abstract String getAdMobInterstitialUnitId();

    public abstract String getAdMobAppId();

    public abstract String getSecondaryAppKey();

    public abstract String getAdMobNativeUnitId();

    public abstract String getAdMobRewardedUnitId();

    @Override
    public String getInterstitialAdUnitId() {
        return getAdMobInterstitialUnitId();
    }

    @Override
    public String getRewardVideoAdUnitId() {
        return getAdMobRewardedUnitId();
    }

    /**
     * None: AdmobInterstitial then uses the classic interstitial unit.
     */
    @Override
    public String getVideolessInterstitialAdUnitId() {
        return null;
    }

    @Override
    public String getZoneId() {
        return "YOUR_BRAVOTRA_ZONE_ID";
    }

    @Override
    public String getBravotraInterstitialId() {
        return "YOUR_BRAVOTRA_INTERSTITIAL_ID";
    }

    @Override
    public String getMopubInterstitialId(Activity activity) {
        return "YOUR_MOPUB_INTERSTITIAL_ID";
    }

    @Override
    public String getAdUnitId() {
        return null;
    }

    @Override
    public int getAdsVersion() {
        return 0;
    }

    /**
     * The placeholder AndroidAdManager shows until a banner fills.
     */
    @Override
    public int getImageBanner(Activity activity) {
        return R.drawable.ads_banner_placeholder;
    }

    @Override
    public String getAdlessURL(Activity activity, int code) {
        return AppUtils.getAdlessMarketUrl(activity);
    }

    @Override
    public String getPrivacyUrl(Context ctx) {
        return AppUtils.getPolicyUrl(LocaleHelper.getLanguage());
    }

    @Override
    public String getLocalizedUrl(Context ctx, String resourceRef) {
        return "";
    }

    @Override
    public String getDefaultUrl() {
        return "";
    }

    @Override
    public String getTermsUrl() {
        return "";
    }

    @Override
    public String getFaqUrl() {
        return "";
    }

    @Override
    public String getSupportUrl() {
        return "";
    }

    @Override
    public String getContactUrl() {
        return "";
    }

    @Override
    public String getFeedbackUrl() {
        return "";
    }

    @Override
    public String getAdmobPublisherId() {
        return null;
    }
}
