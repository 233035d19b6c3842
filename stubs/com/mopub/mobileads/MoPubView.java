// Stand-in for MoPub's MoPubView: a banner view for one ad unit. There is no ad server, so
// loadAd answers onBannerFailed(NO_FILL) on the main thread and the view stays empty; destroy()
// drops an answer still pending.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

public final class MoPubView extends FrameLayout {

    private BannerAdListener listener;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        NoFill.post(this, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        NoFill.cancel(this);
        listener = null;
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
