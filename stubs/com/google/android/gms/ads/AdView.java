// Stand-in for Google Mobile Ads' AdView: a banner view for one ad unit and size. There is no ad
// server, so loadAd answers onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread and the view
// stays empty; destroy() drops an answer still pending.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        NoFill.post(this, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        NoFill.cancel(this);
        listener = null;
    }
}
