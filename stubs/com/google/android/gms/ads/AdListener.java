// Stand-in for Google Mobile Ads' AdListener: the callbacks of a banner (AdView) or an
// InterstitialAd. The stand-ins call onAdFailedToLoad only (they have no ad server, so every
// request ends in no fill); the others are kept for subclasses that override them.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
