// Part of the Google Mobile Ads stand-in: the ad server is not rebuilt, so every request is
// answered on the main thread, as the SDK answers, with no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    /**
     * Runs answer on the main thread after the caller returns; cancel(token) drops it.
     */
    public static void post(Object token, Runnable answer) {
        MAIN.postAtTime(answer, token, android.os.SystemClock.uptimeMillis());
    }

    public static void cancel(Object token) {
        MAIN.removeCallbacksAndMessages(token);
    }
}
