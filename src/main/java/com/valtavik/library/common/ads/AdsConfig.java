package com.valtavik.library.common.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Ad unit ids, app keys and legal pages of an app, read by the ad backends through
 * AdsManager.getConfig().
 */
public interface AdsConfig {
	String getAdUnitId();

	String getAdUnitId(Context context, String key);

	int getAdsVersion();

	int getImageBanner(Activity activity);

	String getAdlessURL(Activity activity, int code);

	String getPrivacyUrl(Context ctx);

	String getLocalizedUrl(Context ctx, String resourceRef);

	String getDefaultUrl();

	String getTermsUrl();

	String getFaqUrl();

	String getSupportUrl();

	String getContactUrl();

	String getFeedbackUrl();

	String getAdmobPublisherId();

	String getInterstitialAdUnitId();

	String getVideolessInterstitialAdUnitId();

	String getRewardVideoAdUnitId();

	String getAppKey();

	String getZoneId();

	String getBravotraInterstitialId();

	String getMopubInterstitialId(Activity activity);
}
