package com.bravotra.sdk.banner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.sdk.d.c;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.request.AdServer;
import com.bravotra.sdk.utils.DisplayUtils;
import com.bravotra.sdk.utils.WebViewInitializer;

import java.util.HashMap;

/**
 * A banner of a fixed size in dp for one zone. a() asks the ad server for an ad and shows its page;
 * after each answer the next load comes by itself once the refresh interval has passed, while a
 * listener is set and the banner is not paused. Short names: a(int) refresh seconds, a(params),
 * a(listener), a() load, c() pause, d() resume.
 */
public final class Banner extends RelativeLayout {

    /**
     * The banner's listener. A load without an ad reports onBannerError with AdServer.NO_AD while
     * no ad is shown, and onNoFill while an earlier ad stays shown.
     */
    public interface a {
        void onBannerLoaded(Banner banner);

        void onBannerError(Banner banner, Exception e);

        void onNoFill(Banner banner);

        void onBannerClicked(Banner banner);
    }

    private final int width;
    private final int height;
    private final String zoneId;
    private final HashMap<String, String> extraParams;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView webView;
    private c params = new c();
    private a listener;
    private int refreshSeconds;
    private boolean paused;
    private boolean loading;
    private boolean adShown;
    private boolean userTouched;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            a();
        }
    };

    /**
     * extraParams, when it has more than one entry, replaces the request parameters.
     */
    public Banner(Activity activity, int width, int height, String zoneId, HashMap<String, String> extraParams) {
        super(activity);
        this.width = width;
        this.height = height;
        this.zoneId = zoneId;
        this.extraParams = extraParams;

        webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewInitializer.initialize(activity, webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // navigation not started by a user touch is swallowed
                if (userTouched) {
                    userTouched = false;
                    openClick(url);
                }
                return true;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userTouched = true;
                return false;
            }
        });
        addView(webView, new LayoutParams(DisplayUtils.dpToPx(width, activity), DisplayUtils.dpToPx(height, activity)));
    }

    private void openClick(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Log.d("banner", "launch browser exception", e);
        }
        if (listener != null) {
            listener.onBannerClicked(this);
        }
    }

    public void a(int refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    public void a(c params) {
        this.params = params;
    }

    /**
     * A null listener stops the refresh.
     */
    public void a(a listener) {
        this.listener = listener;
        if (listener == null) {
            handler.removeCallbacks(refresh);
        }
    }

    /**
     * Loads an ad now; a load already under way is not repeated.
     */
    public void a() {
        handler.removeCallbacks(refresh);
        if (loading) {
            return;
        }
        loading = true;
        AdRequest2 request = params;
        if (extraParams != null && extraParams.size() > 1) {
            request = new AdRequest2(extraParams);
        } else {
            params.setContext(getContext());
            params.setParams(width, height, zoneId, "banner");
        }
        AdServer.requestAd(getContext(), request, new AdServer.Callback() {
            @Override
            public void onAd(String page) {
                loading = false;
                adShown = true;
                userTouched = false;
                webView.loadDataWithBaseURL(AdServer.getAddress(getContext()), page, "text/html", "UTF-8", null);
                if (listener != null) {
                    listener.onBannerLoaded(Banner.this);
                }
                scheduleRefresh();
            }

            @Override
            public void onNoAd() {
                loading = false;
                if (listener != null) {
                    if (adShown) {
                        listener.onNoFill(Banner.this);
                    } else {
                        listener.onBannerError(Banner.this, new Exception(AdServer.NO_AD));
                    }
                }
                scheduleRefresh();
            }

            @Override
            public void onError(Exception error) {
                loading = false;
                if (listener != null) {
                    listener.onBannerError(Banner.this, error);
                }
                scheduleRefresh();
            }
        });
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refresh);
        if (listener != null && !paused && refreshSeconds > 0) {
            handler.postDelayed(refresh, refreshSeconds * 1000L);
        }
    }

    public void c() {
        paused = true;
        handler.removeCallbacks(refresh);
        webView.onPause();
    }

    public void d() {
        paused = false;
        webView.onResume();
        if (!loading) {
            scheduleRefresh();
        }
    }
}
