// Stand-in for Google Play services' ImageManager: loads the image at a Uri into an ImageView.
// content:, file: and android.resource: Uris are read and decoded on a background thread, scaled
// down near the view's size, and kept in a small memory cache; other schemes (http...) are not
// fetched (no network) and leave the view as it is. A null Uri clears the view. When a view is
// asked for another image before the first one arrives, only the latest request is shown.
package com.google.android.gms.common.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageManager {

    private static final String TAG = "ImageManager";
    private static final int DEFAULT_TARGET_PX = 512;
    private static ImageManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    /** Latest Uri asked for each view (touched on the main thread only). */
    private final Map<ImageView, Uri> requested = new WeakHashMap<ImageView, Uri>();
    private final LruCache<Uri, Bitmap> cache = new LruCache<Uri, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(Uri key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ImageManager create(Context context) {
        if (instance == null) {
            instance = new ImageManager(context);
        }
        return instance;
    }

    public void loadImage(ImageView imageView, final Uri uri) {
        if (uri == null) {
            requested.remove(imageView);
            imageView.setImageDrawable(null);
            return;
        }
        Bitmap cached = cache.get(uri);
        if (cached != null) {
            requested.remove(imageView);
            imageView.setImageBitmap(cached);
            return;
        }
        String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)
                && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            requested.remove(imageView);
            Log.w(TAG, "Not loading " + uri + ": only local images are read");
            return;
        }
        requested.put(imageView, uri);
        final int target = Math.max(imageView.getWidth(), imageView.getHeight()) > 0
                ? Math.max(imageView.getWidth(), imageView.getHeight()) : DEFAULT_TARGET_PX;
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(imageView);
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(uri, target);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            cache.put(uri, bitmap);
                        }
                        ImageView view = viewRef.get();
                        if (view != null && uri.equals(requested.get(view))) {
                            requested.remove(view);
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(Uri uri, int target) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            readBitmap(uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                Log.w(TAG, "Not an image: " + uri);
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= target
                    && bounds.outHeight / (options.inSampleSize * 2) >= target) {
                options.inSampleSize *= 2;
            }
            return readBitmap(uri, options);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot load " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private Bitmap readBitmap(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("No stream");
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
