package com.bravotra.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

/**
 * Cookie set-up of the ad web views: ad pages keep cookies, third-party ones included.
 */
public final class WebViewInitializer {

    public static void initialize(Context context, WebView webView) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookies.setAcceptThirdPartyCookies(webView, true);
        }
    }

    /**
     * Before Lollipop the cookie store is kept by CookieSyncManager, which has to exist.
     */
    @SuppressWarnings("deprecation")
    public static void configure(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context.getApplicationContext());
        }
    }
}
