// Stand-in for the video cache library's HttpProxyCacheServer: a local proxy that caches video
// files in a directory. Nothing asks it for a video here, so it only keeps its cache directory.
// Builder.a() is the obfuscated build's option without arguments and sets nothing.
package com.danikula.videocache;

import android.content.Context;

import java.io.File;

public final class HttpProxyCacheServer implements f {

    private final File cacheRoot;

    private HttpProxyCacheServer(File cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    public static final class Builder {

        private File cacheRoot;

        public Builder(Context context) {
            cacheRoot = new File(context.getCacheDir(), "video-cache");
        }

        public Builder a() {
            return this;
        }

        public Builder cacheDirectory(File directory) {
            cacheRoot = directory;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheRoot);
        }
    }
}
