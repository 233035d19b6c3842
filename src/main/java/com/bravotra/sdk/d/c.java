package com.bravotra.sdk.d;

import com.bravotra.sdk.request.AdRequest2;

/**
 * The request parameters that the banner and the interstitial take, under the SDK's short names:
 * a(key, value) puts a parameter.
 */
public final class c extends AdRequest2 {

    public c() {
        super();
    }

    public final void a(String key, String value) {
        put(key, value);
    }

    public final void a(String key, int value) {
        put(key, value);
    }
}
