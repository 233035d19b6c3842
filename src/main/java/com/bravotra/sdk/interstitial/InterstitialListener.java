package com.bravotra.sdk.interstitial;

/**
 * What an Interstitial and its ad page report. Loaded and shown come from the Interstitial, the
 * others from the page.
 */
public interface InterstitialListener {
    void onInterstitialFailed(String reason);

    void onInterstitialClosed();

    void onInterstitialClicked();

    default void onInterstitialLoaded(Interstitial interstitial) {
    }

    default void onInterstitialShown() {
    }
}
