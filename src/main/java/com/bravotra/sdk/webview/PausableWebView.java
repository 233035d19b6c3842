/*
 * Activity-bound ad view whose page can be paused and resumed from native code and can close
 * itself. Construction matches the interstitial view: a null listener becomes the shared no-op
 * listener, the page gets the bravotra JavaScript interface, and the request is rebuilt from extra
 * parameters or from size and placement. Loading waits for startLoading. close, pause and resume
 * post their page calls to the main thread, and close notifies the listener before it stops
 * tracking and finishes the activity.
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

public final class PausableWebView extends AdWebView {
    Activity activity;
    InterstitialListener listener;
    WebAdTracker moatTracker;
    String adUnitId;

    public PausableWebView(Activity activity, String requestUrl, int width, int height, String adUnitId, String placementId, InterstitialListener listener, boolean moatEnabled, HashMap<String, String> extraParams) {
        // The base constructor builds a default request, which is replaced below.
        super(activity, width, height, requestUrl, placementId, moatEnabled);

        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new InterstitialWebView.NoOpListener();
        }
        this.activity = activity;
        this.adUnitId = adUnitId;
        addJavascriptInterface(this, "bravotra");

        // As in the interstitial view, extra parameters are used only when the map has two or more
        // entries.
        if(extraParams!=null && extraParams.size()>1){
            adRequest = new AdRequest2(extraParams);
        }else{
            adRequest = new AdRequest2();
            adRequest.setContext(context);
            adRequest.setParams(width, height, placementId, logTag);
        }

        if (moatEnabled) {
            moatTracker = MoatTrackerFactory.create(this);
        }
    }

    /**
     * Call this only after construction, so that the replaced request is the one used.
     */
    public final void startLoading() {
        loadAd();
    }

    @Override
    void onAdClicked() {
        listener.onInterstitialClicked();
    }

    @JavascriptInterface
    public final void close() {
        handler.post(new ErrorHandlingRunnable(this.context) {
            @Override
            public final void doWork() {
                listener.onInterstitialClosed();
                if (moatEnabled && moatTracker != null) {
                    moatTracker.stopTracking();
                }
                activity.finish();
            }
        });
    }

    public final void pause() {
        // The WebView is paused at once on the calling thread, while the page's own pause runs
        // later on the main thread.
        onPause();
        handler.post(new ErrorHandlingRunnable(this.context) {
            @Override
            public final void doWork() {
                // The guard turns this into a no-op for pages that define no pause function.
                loadUrl("javascript:if(window.pause) window.pause();");
            }
        });
    }

    public final void resume() {
        handler.post(new ErrorHandlingRunnable(this.context) {
            @Override
            public final void doWork() {
                // The page is told to resume before the WebView itself resumes, the reverse of the
                // order in pause.
                loadUrl("javascript:if(window.resume) window.resume();");
                onResume();
            }
        });
    }
}
