/*
 * Base ad view: the constructor starts an analytics session, sizes the view from dp, and sets up a
 * JavaScript-enabled WebView that suppresses page dialogs and opens links outside the app only
 * after a user touch. A touch listener and the WebViewClient share the userTouched flag: a touch
 * sets it and the next navigation consumes it. loadAd builds the final URL through adRequest,
 * which subclasses replace after this constructor, so loading must wait until construction has
 * finished. Subclasses decide what a click means through onAdClicked.
 */
package com.bravotra.sdk.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.bravotra.sdk.request.AdRequest2;
import com.bravotra.sdk.utils.DisplayUtils;
import com.bravotra.sdk.utils.WebViewInitializer;
import com.bravotra.sdk.logging.Analytics;
import com.bravotra.sdk.logging.BravoTraReport;

public abstract class AdWebView extends WebView {
    String requestUrl;
    int width, height;
    Context context;
    Handler handler;
    AdRequest2 adRequest;

    String logTag;
    String placementId;

    boolean loaded;
    boolean moatEnabled;

    /**
     * Set by any touch and cleared by the next navigation, so one touch permits one outgoing link.
     */
    boolean userTouched=false;

    public AdWebView(final Context context, int width, int height, String requestUrl, String placementId, boolean moatEnabled) {
        super(context);
        Analytics.getInstance().startSession(context, placementId, null);
        BravoTraReport.init(context);
        loaded = false;
        this.requestUrl = requestUrl;
        this.placementId = placementId;
        this.context = context;
        this.width = width;
        this.height = height;
        this.adRequest = new AdRequest2();
        // Bound to the main looper so that subclasses can post work to the UI thread from other
        // threads.
        handler = new Handler(this.context.getMainLooper());
        logTag = "core";
        this.moatEnabled = moatEnabled;

        final AdWebView self = this;
        // Layout sizes are given in dp and converted to pixels here.
        setLayoutParams(new RelativeLayout.LayoutParams(DisplayUtils.dpToPx(this.width, this.context), DisplayUtils.dpToPx(this.height, this.context) ));
        setBackgroundColor(Color.TRANSPARENT);
        // Remote debugging of the page is turned on only for debuggable builds on API 19 and
        // above, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        getSettings().setJavaScriptEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDomStorageEnabled(true);





        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP content.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media may start without a user gesture; this setter exists from API 17.
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // navigation not started by a user touch is swallowed
                if(!self.userTouched)return true;
                self.userTouched = false;
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // NEW_TASK is needed because the stored context need not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }catch(Throwable e){
                    Log.d("", "launch browser exception");
                }
                // The click is reported even when no app could open the link.
                onAdClicked();
                // Returning true keeps the WebView from loading the URL itself, whether the link
                // was swallowed or handed off.
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Cancelling and returning true means no dialog is shown and the page sees the
                // alert, confirm or prompt as dismissed.
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                result.cancel();
                return true;
            }
        });
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event){
                self.userTouched = true;
                // Returning false passes the event on to the WebView, so taps still reach the
                // page.
                return false;
            }
        });
        WebViewInitializer.initialize(this.context, this);

        WebViewInitializer.configure(context);
    }

    public final void loadAd() {
        // Uses whatever adRequest holds when called, including a request set by a subclass.
        String url = adRequest.buildUrl(requestUrl);
        Log.d(logTag, "Loading url: "+url);
        loadUrl(url);
    }

    abstract void onAdClicked();
}
