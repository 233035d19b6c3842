/*
 * Lazily builds one shared video cache proxy that keeps its files under the app's cache directory;
 * later calls return it and ignore their context.
 */
package com.bravotra.sdk.utils;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public final class VideoProxyHolder {
    private static HttpProxyCacheServer proxy;
    
    public static HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null) {
            proxy =
                    new HttpProxyCacheServer.Builder(context)
                            .a()
                            .cacheDirectory(context.getCacheDir())
                            .build();
            return proxy;
        }
        return proxy;
    }
}
