package com.bravotra.sdk.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.bravotra.sdk.runnables.ErrorHandlingRunnable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebAdBase {
    protected final Handler mainHandler;
    WebAdListener listener;
    boolean pageLoaded;
    private Context context;
    private WebView webView;
    private Map<String, String> cacheMap = new HashMap<>();
    RetryPolicy retryPolicy;
    // JavaScript bridge prepended to every evaluated script
    private String bridgeScript =
            "if(typeof(bravotraCBMap)===\"undefined\") bravotraCBMap = {};\n" +
                    "\n" +
                    "getCallbackId = function(callback){\n" +
                    "  var key = \"\";\n" +
                    "  var possible = \"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\";\n" +
                    "\n" +
                    "  for (var i = 0; i < 16; i++)\n" +
                    "    key += possible.charAt(Math.floor(Math.random() * possible.length));\n" +
                    "\n" +
                    "  bravotraCBMap[key] = callback;\n" +
                    "  return key;\n" +
                    "};\n" +
                    "\n" +
                    "require = function(str){eval(Android.require(str))};\n" +
                    "requestJSON = function(url, params, method,callback){\n" +
                    "    Android.requestJSON(url,JSON.stringify(params),method,getCallbackId(callback));\n" +
                    "};\n" +
                    "request = function(url, params, method, callback){\n" +
                    "    Android.request(url,JSON.stringify(params),method,getCallbackId(callback));\n" +
                    "};\n" +
                    "MFTimeout = function(callback,timeout){\n" +
                    "    Android.MFTimeout(getCallbackId(callback),timeout);\n" +
                    "};";
    private static RequestQueue requestQueue;

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // getApplicationContext() is key, it keeps you from leaking the
            // Activity or BroadcastReceiver if someone passes one in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public final boolean isPageLoaded() {
        return pageLoaded;
    }

    public interface WebAdListener {}

    public WebAdBase(final Context context,
                       final WebAdListener listener) {
        this.context = context;
        this.listener = listener;
        this.pageLoaded = false;
        this.mainHandler = new Handler(this.context.getMainLooper());

        webView = new WebView(this.context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.addJavascriptInterface(this, "Android");

        final WebAdBase base = this;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView view, String url) {
                if (base.pageLoaded) {
                    return;
                }

                base.pageLoaded = true;
            }
        });

        mainHandler.postDelayed(new ErrorHandlingRunnable(this.context) {
            @Override
            public final void doWork() {
                if (base.pageLoaded) {
                    return;
                }

                base.pageLoaded = true;
            }
        }, 200);

        retryPolicy = new DefaultRetryPolicy(5000, 1, 1.0F);

        webView.loadData("<html><body></body></html", "text/html", "UTF-8");
    }

    public final void fetchResource(final String url, final ReadyCallback callback) {
        final RequestQueue queue = getRequestQueue();
        final CacheRequest request = new CacheRequest(url, new Response.Listener<NetworkResponse>() {
            @Override
            public final void onResponse(NetworkResponse response) {
                try {
                    final String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    evaluateScript(body, new ValueCallback<String>() {
                        @Override
                        public final void onReceiveValue(String value) {
                            if (callback != null) callback.onReady();
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
            }
        });

        request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }

    private final class CacheRequest extends Request {
        private final Response.Listener<NetworkResponse> listener;
        private final Response.ErrorListener errorListener;

        @Override
        protected final void deliverResponse(Object response) {
            listener.onResponse((NetworkResponse) response);
        }

        public CacheRequest(final String url,
                            final Response.Listener<NetworkResponse> listener,
                            final Response.ErrorListener errorListener) {
            super(url, errorListener);

            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        protected final Response parseNetworkResponse(NetworkResponse response) {
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

            if (cacheEntry == null) {
                cacheEntry = new Cache.Entry();
            }

            // Default lifetime of one hour unless the server sends max-age
            long ttl = 60 * 60 * 1000;
            final List<Header> l = response.allHeaders;
            final int l_size = l.size();

            for (int i = 0; i < l_size; i++) {
                final Header header = l.get(i);

                if (header.getName().equalsIgnoreCase("Cache-Control")) {
                    final String cc = header.getValue();
                    final int age_begin = cc.indexOf("max-age");

                    if (age_begin != -1) {
                        final String subStr = cc.substring(age_begin);
                        final int eq_index = subStr.indexOf("=");

                        if (eq_index > 0) {
                            String seconds = subStr.substring(eq_index + 1);
                            final int comma_index = seconds.indexOf(',');

                            if (comma_index != -1) {
                                seconds = seconds.substring(0, comma_index);
                            }

                            ttl = Long.parseLong(seconds.trim()) * 1000;
                        }
                    }
                }
            }

            Log.d("BravoTraAnalytics", "dbg: ### age is " + ttl);
            long softExpire = System.currentTimeMillis() + ttl;

            cacheEntry.ttl = softExpire;
            cacheEntry.softTtl = softExpire;
            cacheEntry.data = response.data;

            String headerValue;

            headerValue = response.headers.get("Date");
            if (headerValue != null) {
                cacheEntry.serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
            }

            headerValue = response.headers.get("Last-Modified");
            if (headerValue != null) {
                cacheEntry.lastModified = HttpHeaderParser.parseDateAsEpoch(headerValue);
            }

            cacheEntry.responseHeaders = response.headers;

            return Response.success(response, cacheEntry);
        }

        @Override
        protected final VolleyError parseNetworkError(VolleyError volleyError) {
            return super.parseNetworkError(volleyError);
        }

        @Override
        public final void deliverError(VolleyError error) {
            errorListener.onErrorResponse(error);
        }
    }

    public final void evaluate(final String script) {
        evaluateScript(script, null);
    }

    public final void evaluateScript(final String script, final ValueCallback<String> callback) {
        webView.evaluateJavascript(bridgeScript + script, callback);
    }
}
