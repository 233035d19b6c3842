// Stand-in for the Amazon Mobile Ads InterstitialAd: a full-screen ad. There is no ad server, so
// loadAd accepts the request (isLoading() is true until the answer) and answers onAdFailedToLoad
// (NO_FILL) on the main thread; showAd() has nothing to show and returns false.
package com.amazon.device.ads;

import android.content.Context;

public final class InterstitialAd implements Ad, NoFill.Answered {

    private AdListener listener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeoutMillis) {
    }

    public boolean loadAd() {
        return loadAd(new AdTargetingOptions());
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (loading) {
            return false;
        }
        loading = true;
        NoFill.post(this);
        return true;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isShowing() {
        return false;
    }

    public boolean showAd() {
        return false;
    }

    @Override
    public AdListener answered() {
        loading = false;
        return listener;
    }
}
