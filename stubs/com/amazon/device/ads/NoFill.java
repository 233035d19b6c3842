// Part of the Amazon Mobile Ads stand-in: the ad server is not rebuilt, so every request is
// answered on the main thread, as the SDK answers, with a NO_FILL AdError.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class NoFill {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    /**
     * Answers on the main thread after the caller returns, to the listener the ad gives back from
     * answered() then; cancel(ad) drops the answer.
     */
    static <A extends Ad & Answered> void post(final A ad) {
        MAIN.postAtTime(new Runnable() {
            @Override
            public void run() {
                AdListener listener = ad.answered();
                if (listener != null) {
                    listener.onAdFailedToLoad(ad, new AdError(AdError.ErrorCode.NO_FILL, "No ad to show"));
                }
            }
        }, ad, SystemClock.uptimeMillis());
    }

    static void cancel(Ad ad) {
        MAIN.removeCallbacksAndMessages(ad);
    }

    interface Answered {
        /**
         * The request is over; returns the listener to tell.
         */
        AdListener answered();
    }
}
