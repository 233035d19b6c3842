package com.valtavik.belote.utils.ads.impl;

import android.app.Activity;
import android.view.View;

/**
 * One banner system as AndroidAdManager drives it. Each wrapper also has the static
 * createAdview(Activity, AndroidAdManager) and getAdHeightImpl(Activity).
 */
public interface IAdViewWrapper {
    void destroy();

    void pause();

    void resume();

    View getView();

    boolean loadAd();

    /**
     * True when nothing is shown and no request is under way, so a load should not wait for the
     * refresh time.
     */
    boolean shouldForceBannerLoad();

    /**
     * In dp.
     */
    float getAdHeight(Activity activity);

    int getNumLoadedAds();

    void resetNumLoadedAds();

    boolean isNative();

    boolean canMoveAdView();

    void onAdAttachedToParent();

    void beforeAdDetachedToParent();
}
