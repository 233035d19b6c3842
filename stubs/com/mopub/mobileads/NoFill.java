// Part of the MoPub stand-in: the ad server is not rebuilt, so every request is answered on the
// main thread, as the SDK answers, with NO_FILL.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class NoFill {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    /**
     * Runs answer on the main thread after the caller returns; cancel(token) drops it.
     */
    static void post(Object token, Runnable answer) {
        MAIN.postAtTime(answer, token, SystemClock.uptimeMillis());
    }

    static void cancel(Object token) {
        MAIN.removeCallbacksAndMessages(token);
    }
}
