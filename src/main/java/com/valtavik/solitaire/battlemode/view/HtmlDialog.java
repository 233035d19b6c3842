/*
 * Base for full-screen, transparent dialogs that load a subclass-supplied URL into a WebView from
 * the multi_html layout, with a single yes button that closes the dialog. Both hide and dismiss
 * release the WebView first, detaching it from its parent before destroying it, so it is freed
 * whichever way the dialog is closed.
 */
package com.valtavik.solitaire.battlemode.view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;

import java.lang.ref.WeakReference;

public abstract class HtmlDialog extends ButtonDialog {

	/**
	 * Set in populate and nulled once released, so a second release does nothing.
	 */
	private WebView webView;

	private WeakReference<BattleMenuPresenter> presenter;

	public HtmlDialog(BattleMenuPresenter presenter) {
		super(presenter.getActivity(), ViewUtils.getDialogTheme());
		this.presenter = new WeakReference<BattleMenuPresenter>(presenter);
	}

	@Override
	protected final void setupWindow() {
		// fullscreen
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// make it fully transparent
		getWindow().getDecorView().getBackground().setAlpha(0);
	}

	protected abstract String getUrl();

	@Override
	protected final int getLayoutResource() {
		return R.layout.multi_html;
	}

	@Override
	protected final void populate(CharSequence message) {
		findViewById(R.id.yesButton).setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		// If the layout has no webview, no page loads and releaseWebView has nothing to free.
		if (webView != null) {
			// With LOAD_NO_CACHE, each show fetches the page again instead of reusing a cached
			// copy.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.loadUrl(getUrl());
		}
	}

	@Override
	public void hide() {
		releaseWebView();
		super.hide();
		// manually cancel after hide
		cancel();
	}

	private void releaseWebView() {
		try {
			if (webView != null) {
				webView.destroyDrawingCache();
				webView.setWebChromeClient(null);
				// destroy() expects the WebView out of the view tree, as in WebViewDialog.dismiss
				if (webView.getParent() instanceof ViewGroup) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				webView.destroy();
				// hide calls cancel, which dismisses the dialog and so runs releaseWebView a
				// second time; this null makes that pass a no-op.
				webView = null;
			}
		} catch (Exception e) {
			// Teardown errors are logged and swallowed so closing the dialog never throws.
			Log.w("MultiHtml", "Cannot close help dialog");
		}
	}

	@Override
	public void dismiss() {
		releaseWebView();
		super.dismiss();
	}

	@Override
	protected final void onYesClicked(View v) {
		dismiss();
	}
}
