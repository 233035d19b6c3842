package com.bravotra.sdk.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.bravotra.sdk.request.AdServer;
import com.bravotra.sdk.webview.PausableWebView;

/**
 * Hosts the ad page of the interstitial being shown, centred on black. The page closes it
 * (bravotra.close()), as does the back key; both tell the listener onInterstitialClosed.
 */
public final class InterstitialActivity extends Activity {
    private PausableWebView webView;
    private InterstitialListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Interstitial interstitial = Interstitial.getCurrent();
        String address = AdServer.getAddress(this);
        if (interstitial == null || interstitial.getShownParams() == null || address == null) {
            finish();
            return;
        }
        listener = interstitial.getListener();

        int width = Integer.parseInt(interstitial.getShownParams().get("width"));
        int height = Integer.parseInt(interstitial.getShownParams().get("height"));
        webView = new PausableWebView(this, address, width, height, interstitial.getInterstitialId(),
                interstitial.getInterstitialId(), listener, false, interstitial.getShownParams());

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(webView, params);
        setContentView(root);
        webView.startLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resume();
        }
    }

    @Override
    public void onBackPressed() {
        if (listener != null) {
            listener.onInterstitialClosed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
