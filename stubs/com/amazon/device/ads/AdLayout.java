// Stand-in for the Amazon Mobile Ads AdLayout: a banner view. There is no ad server, so loadAd
// accepts the request and answers onAdFailedToLoad (NO_FILL) on the main thread; the view stays
// empty. destroy() drops an answer still pending.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public final class AdLayout extends FrameLayout implements Ad, NoFill.Answered {

    private AdListener listener;

    public AdLayout(Activity activity) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeoutMillis) {
    }

    public boolean loadAd(AdTargetingOptions options) {
        NoFill.post(this);
        return true;
    }

    public void destroy() {
        NoFill.cancel(this);
        listener = null;
    }

    @Override
    public AdListener answered() {
        return listener;
    }
}
