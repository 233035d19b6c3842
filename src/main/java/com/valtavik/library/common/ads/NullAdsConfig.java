/*
 * Fallback AdsConfig that AdsManager.getConfig returns when no config was registered. Every ad
 * unit, key and id method returns null, every URL method returns an empty string and the numeric
 * methods return 0, so callers must handle null ids.
 */
package com.valtavik.library.common.ads;

import android.app.Activity;
import android.content.Context;

public final class NullAdsConfig implements AdsConfig {

	@Override
	public String getAdUnitId() {
		return null;
	}

	@Override
	public int getAdsVersion() {
		return 0;
	}

	@Override
	public int getImageBanner(Activity activity) {
		return 0;
	}

	@Override
	public String getAdlessURL(Activity activity, int code) {
		// Unlike the id getters, URL getters return "" rather than null, so string operations on
		// them do not fail.
		return "";
	}

	@Override
	public String getPrivacyUrl(Context ctx) {
		return "";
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

	@Override
	public String getAdUnitId(Context context, String key) {
		return null;
	}

	@Override
	public String getInterstitialAdUnitId() {
		return null;
	}

	@Override
	public String getVideolessInterstitialAdUnitId() {
		return null;
	}

	@Override
	public String getRewardVideoAdUnitId() {
		return null;
	}

	@Override
	public String getAppKey() {
		return null;
	}

	@Override
	public String getZoneId() {
		return null;
	}

	@Override
	public String getBravotraInterstitialId() {
		return null;
	}

	@Override
	public String getMopubInterstitialId(Activity activity) {
		return null;
	}
}
