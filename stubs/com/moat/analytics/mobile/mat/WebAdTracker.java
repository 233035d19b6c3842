// Stand-in for Moat's WebAdTracker: viewability measurement of an ad web view, between
// startTracking and stopTracking. Measurement is not rebuilt: the stand-in only keeps the state.
package com.moat.analytics.mobile.mat;

public final class WebAdTracker {

    private boolean tracking;

    WebAdTracker() {
    }

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }
}
