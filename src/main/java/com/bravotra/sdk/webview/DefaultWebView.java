/*
 * A concrete view that adds nothing to the base view and its no-op click handling.
 */
package com.bravotra.sdk.webview;

public final class DefaultWebView extends BaseWebView {
}
