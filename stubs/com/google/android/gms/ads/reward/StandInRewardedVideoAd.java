// Part of the Google Mobile Ads stand-in: the RewardedVideoAd that MobileAds gives. There is no
// ad server, so loadAd answers onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL) on the main
// thread, no video is ever loaded and show() does nothing; destroy drops an answer still pending.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NoFill;

public class StandInRewardedVideoAd implements RewardedVideoAd {

    private RewardedVideoAdListener listener;

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        NoFill.post(this, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public void show() {
    }

    @Override
    public void pause(Context context) {
    }

    @Override
    public void resume(Context context) {
    }

    @Override
    public void destroy(Context context) {
        NoFill.cancel(this);
        listener = null;
    }
}
