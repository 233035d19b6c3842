package com.valtavik.library.common.ads;

/**
 * An ad view or ad object registered with AdsManager.addAdView; destroyAllAds destroys it.
 */
public interface AdView {
	void destroy();
}
