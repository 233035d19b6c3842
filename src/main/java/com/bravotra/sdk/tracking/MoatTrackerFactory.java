package com.bravotra.sdk.tracking;

import android.util.Log;
import android.webkit.WebView;

import com.moat.analytics.mobile.mat.MoatFactory;
import com.moat.analytics.mobile.mat.WebAdTracker;

/**
 * Moat viewability tracking of an ad web view.
 */
public final class MoatTrackerFactory {

    /**
     * Returns the tracker, already tracking, or null when Moat cannot track this view.
     */
    public static WebAdTracker create(WebView webView) {
        try {
            WebAdTracker tracker = MoatFactory.create().createWebAdTracker(webView);
            tracker.startTracking();
            return tracker;
        } catch (Exception e) {
            Log.d("core", "Moat tracking unavailable: " + e);
            return null;
        }
    }
}
