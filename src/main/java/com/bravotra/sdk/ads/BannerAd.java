package com.bravotra.sdk.ads;

import android.content.Context;
import android.view.View;

import com.bravotra.sdk.model.AdFormat;
import com.bravotra.sdk.model.AdUnit;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.runnables.ErrorHandlingRunnable;

public final class BannerAd extends WebAdBase {
    private final Context context;
    private AdListener adListener;
    protected View adView;
    protected AdUnit adUnit;
    protected AdFormat format;

    public interface AdListener {
    }

    public BannerAd(final Context context, final WebAdListener listener) {
        super(context, listener);

        this.context = context;
    }

    public final void loadAd(final String url,
                             final AdRequest2 request,
                             final AdListener listener) {
        this.adListener = listener;
        this.adView = null;
        this.adUnit = null;
        this.format = null;

        final BannerAd banner = this;

        fetchResource(request.toUrl(url), new ReadyCallback() {
            @Override
            public final void onReady() {
                mainHandler.post(new ErrorHandlingRunnable(context) {
                    @Override
                    public final void doWork() {
                        String script = String.format("fetchAd(%s);", request.toParams().toString());

                        banner.evaluate(script);
                    }
                });
            }
        });
    }
}
