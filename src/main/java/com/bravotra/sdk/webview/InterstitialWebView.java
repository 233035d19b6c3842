/*
 * Full-screen ad view tied to an Activity. It forwards clicks and page-initiated closes to an
 * interstitial listener, or to a listener that ignores every call when none is given. The page
 * reaches close through the JavaScript interface named bravotra. close moves to the main thread,
 * stops tracking if it was started, tells the listener and finishes the activity. The constructor
 * replaces the base request with one built from extra parameters or from size and placement.
 */
package com.bravotra.sdk.webview;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.bravotra.sdk.tracking.MoatTrackerFactory;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.runnables.ErrorHandlingRunnable;
import com.bravotra.sdk.interstitial.InterstitialListener;
import com.moat.analytics.mobile.mat.WebAdTracker;

import java.util.HashMap;

public final class InterstitialWebView extends AdWebView {
    Activity activity;
    InterstitialListener listener;
    WebAdTracker moatTracker;
    String adUnitId;
    /**
     * These initializers run after the base constructor, and the constructor then sets both
     * fields; moatEnabled here hides the base field of the same name.
     */
    boolean moatEnabled = false;
    boolean initialized = false;

    public InterstitialWebView(Activity activity, String requestUrl, InterstitialListener listener, String placementId, String adUnitId, int width, int height, boolean moatEnabled, HashMap<String, String> extraParams) {
        super(activity, width, height, requestUrl, placementId, moatEnabled);
        this.activity = activity;
        this.adUnitId = adUnitId;
        initialized = true;
        this.moatEnabled = moatEnabled;

        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new NoOpListener();
        }
        // Exposes this view's annotated public methods to page scripts as window.bravotra.
        addJavascriptInterface(this, "bravotra");

        // Extra parameters are used only when the map has two or more entries; a map with one
        // entry falls back to the size and placement request.
        if(extraParams!=null && extraParams.size()>1){
            adRequest = new AdRequest2(extraParams);
        }else{
            adRequest = new AdRequest2();
            adRequest.setContext(context);
            adRequest.setParams(width, height, placementId, logTag);
        }



        if (moatEnabled) {
            // The tracker exists only when enabled, which is why close checks it for null.
            moatTracker = MoatTrackerFactory.create(this);
        }


    }

    @Override
    void onAdClicked() {
        listener.onInterstitialClicked();
    }

    @JavascriptInterface
    public final void close() {
        // Interface calls arrive on a WebView background thread, so the work is posted to the main
        // looper, where the listener and finish run; anything thrown is caught by the runnable.
        handler.post(new ErrorHandlingRunnable(this.context) {
            @Override
            public final void doWork() {
                if (moatEnabled && moatTracker != null) {
                    moatTracker.stopTracking();
                }
                listener.onInterstitialClosed();
                activity.finish();
            }
        });
    }

    /**
     * Used when no listener is given so that calls need no null checks; the pausable view uses it
     * too.
     */
    static final class NoOpListener implements InterstitialListener {
        @Override
        public final void onInterstitialFailed(String reason) {
            //do nothing
        }

        @Override
        public final void onInterstitialClosed() {
            //do nothing
        }

        @Override
        public final void onInterstitialClicked() {
            //do nothing
        }
    }
}
