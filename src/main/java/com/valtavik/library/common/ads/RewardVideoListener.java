/*
 * Callbacks for reward video events; AdsManager.loadRewardVideoAds hands this listener to the
 * provider.
 */
package com.valtavik.library.common.ads;

public interface RewardVideoListener {
	void onRewarded();
	void onStarted();
	void onClosed();
	void onLoaded();
	void onFailed();
}
