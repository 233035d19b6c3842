package com.bravotra.sdk.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.bravotra.sdk.d.c;
import com.bravotra.sdk.request.AdServer;
import com.bravotra.sdk.utils.DisplayUtils;
import com.bravotra.sdk.utils.ScreenSizes;

import java.util.HashMap;

/**
 * A full-screen ad for one placement. b() asks the ad server for an ad; once it has one, d() shows
 * it in InterstitialActivity, which loads the ad page with the same parameters. Short names:
 * a(listener), a(params), b() load, d() show, static a() release.
 */
public final class Interstitial {
    /**
     * The interstitial being shown: InterstitialActivity takes its page and listener from it.
     */
    private static Interstitial current;

    private final Activity activity;
    private final String interstitialId;
    private InterstitialListener listener;
    private c params = new c();
    private HashMap<String, String> adParams;
    private HashMap<String, String> shownParams;
    private boolean loading;

    public Interstitial(Activity activity, String interstitialId) {
        this.activity = activity;
        this.interstitialId = interstitialId;
    }

    /**
     * Releases the interstitial being shown, if any.
     */
    public static void a() {
        current = null;
    }

    static Interstitial getCurrent() {
        return current;
    }

    public void a(InterstitialListener listener) {
        this.listener = listener;
    }

    public void a(c params) {
        this.params = params;
    }

    InterstitialListener getListener() {
        return listener;
    }

    String getInterstitialId() {
        return interstitialId;
    }

    /**
     * The parameters of the ad that d() shows, for the ad page.
     */
    HashMap<String, String> getShownParams() {
        return shownParams;
    }

    /**
     * Loads an ad: the listener hears onInterstitialLoaded, or onInterstitialFailed with
     * AdServer.NO_AD when the server has none. A load already under way is not repeated.
     */
    public void b() {
        if (loading) {
            return;
        }
        loading = true;
        adParams = null;
        Point size = ScreenSizes.findClosestSize(DisplayUtils.getScreenSize(activity), ScreenSizes.getStandardSizes());
        params.setContext(activity);
        params.setParams(size.x, size.y, interstitialId, "interstitial");
        final HashMap<String, String> requested = params.getParams();
        AdServer.requestAd(activity, params, new AdServer.Callback() {
            @Override
            public void onAd(String page) {
                loading = false;
                adParams = requested;
                if (listener != null) {
                    listener.onInterstitialLoaded(Interstitial.this);
                }
            }

            @Override
            public void onNoAd() {
                failed(AdServer.NO_AD);
            }

            @Override
            public void onError(Exception error) {
                failed(String.valueOf(error.getMessage()));
            }
        });
    }

    private void failed(String reason) {
        loading = false;
        if (listener != null) {
            listener.onInterstitialFailed(reason);
        }
    }

    /**
     * Shows the loaded ad; does nothing when none is loaded. An ad is shown once.
     */
    public void d() {
        if (adParams == null) {
            return;
        }
        shownParams = adParams;
        adParams = null;
        current = this;
        activity.startActivity(new Intent(activity, InterstitialActivity.class));
        if (listener != null) {
            listener.onInterstitialShown();
        }
    }
}
