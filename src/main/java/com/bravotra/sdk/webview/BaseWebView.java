/*
 * A base ad view whose click hook does nothing.
 */
package com.bravotra.sdk.webview;

public abstract class BaseWebView extends AdWebView {

    protected BaseWebView() {
        super(null, 0,0,null,null,false);
    }

    @Override
    final void onAdClicked() {
        // do nothing
    }
}
