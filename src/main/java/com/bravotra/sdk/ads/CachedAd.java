package com.bravotra.sdk.ads;

import android.content.Context;

import com.danikula.videocache.f;
import com.bravotra.sdk.model.AdFormat;
import com.bravotra.sdk.model.AdSource;
import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.runnables.ErrorHandlingRunnable;
import com.bravotra.sdk.utils.VideoProxyHolder;

public final class CachedAd extends WebAdBase {
    final Context context;
    f proxyCache;
    CachedAd.ErrorListener errorListener;
    protected AdFormat format;
    protected AdSource source;

    public interface ErrorListener {
        void onError(Exception error);
    }

    public CachedAd(final Context context, final WebAdListener listener) {
        super(context, listener);
        this.context = context;
        this.proxyCache = VideoProxyHolder.getProxy(context);
    }

    public final void loadAd(final String url,
                             final AdRequest2 request,
                             final CachedAd.ErrorListener listener) {
        this.errorListener = listener;
        this.source = null;
        this.format = null;

        fetchResource(request.toUrl(url), new ReadyCallback() {
            @Override
            public final void onReady() {
                // No error is ever set at this point
                final Exception error = null;

                mainHandler.post(new ErrorHandlingRunnable(context) {
                    @Override
                    public final void doWork() {
                        if (error != null) {
                            errorListener.onError(error);
                        } else {
                            String script = String.format("fetchAd(%s);", request.toParams().toString());

                            evaluate(script);
                        }
                    }
                });
            }
        });
    }
}
