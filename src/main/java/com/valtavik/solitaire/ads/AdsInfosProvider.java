/*
 * Supplies fixed ad configuration strings to the shared ads base class, with one getter for each
 * ad setting. Only the primary and secondary unit lookups vary: they choose between tablet and
 * phone values through DeviceUtils. The primary lookup also lets a request key select a separate
 * unit.
 */
package com.valtavik.solitaire.ads;

import android.content.Context;

import com.valtavik.belote.utils.ads.impl.AbstractAdsCustomInfosProvider;
import com.valtavik.library.view.DeviceUtils;

public final class AdsInfosProvider extends AbstractAdsCustomInfosProvider {

	@Override
	public int getAdsLoadMode() {
		return -1;
	}

	@Override
	public String getAdUnitId(Context activity, String key) {

		// Only the exact key "backup" takes this branch. Because equals is called on the literal,
		// a null key is handled like any other key and falls through to the device check.
		boolean gameOver = "backup".equals(key);
		if (gameOver) {
			return "YOUR_AD_UNIT_ID_BACKUP";
		} else {
			if (DeviceUtils.isTablet(activity)) {
				return "YOUR_AD_UNIT_ID_TABLET";
			} else {
				return "YOUR_AD_UNIT_ID_PHONE";
			}
		}
	}

	@Override
	public String getSecondaryAdUnitId(Context activity) {
		// There is no key here, so the choice depends only on whether DeviceUtils reports a
		// tablet.
		if (DeviceUtils.isTablet(activity)) {
			return "YOUR_SECONDARY_AD_UNIT_ID_TABLET";
		} else {
			return "YOUR_SECONDARY_AD_UNIT_ID_PHONE";
		}
	}

	@Override
	public String getAppKey() {
		return "YOUR_APP_KEY";
	}

	@Override
	public String getStartAppId(Context activity) {
		return "YOUR_STARTAPP_APP_ID";
	}

	@Override
	public String getAdMobBannerUnitId() {
		return "YOUR_ADMOB_BANNER_UNIT_ID";
	}

	@Override
	public String getAdMobInterstitialUnitId() {
		return "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
	}

	@Override
	public String getAdMobAppId() {
		return "YOUR_ADMOB_APP_ID";
	}

	@Override
	public String getSecondaryAppKey() {
		return "YOUR_SECONDARY_APP_KEY";
	}

	@Override
	public String getAdMobNativeUnitId() {
		return "YOUR_ADMOB_NATIVE_UNIT_ID";
	}

	@Override
	public String getAdMobRewardedUnitId() {
		return "YOUR_ADMOB_REWARDED_UNIT_ID";
	}
}
