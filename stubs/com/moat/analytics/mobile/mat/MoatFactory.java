// Stand-in for Moat's MoatFactory: gives a WebAdTracker for an ad web view.
package com.moat.analytics.mobile.mat;

import android.webkit.WebView;

public final class MoatFactory {

    private MoatFactory() {
    }

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public WebAdTracker createWebAdTracker(WebView webView) {
        return new WebAdTracker();
    }
}
