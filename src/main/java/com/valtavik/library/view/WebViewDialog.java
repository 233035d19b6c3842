package com.valtavik.library.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtavik.library.common.R;

/**
 * Shows a page (help, privacy policy) in a WebView under a title, in the given theme. With
 * closeButton false only the back key closes it. The WebView is released when the dialog closes.
 */
public class WebViewDialog extends Dialog implements View.OnClickListener {

	private final String url;
	private WebView webView;

	public WebViewDialog(Context context, String url, int theme, boolean closeButton, String title) {
		super(context, theme);
		this.url = url;
		setContentView(R.layout.web_view_dialog);
		((TextView) findViewById(R.id.webDialogTitle)).setText(title);
		final View close = findViewById(R.id.webDialogClose);
		if (closeButton) {
			close.setOnClickListener(this);
		} else {
			close.setVisibility(View.GONE);
		}
		webView = (WebView) findViewById(R.id.webDialogView);
	}

	protected final String getUrl() {
		return url;
	}

	/**
	 * Loads the url; subclasses may show other content.
	 */
	protected void loadPage(WebView view) {
		view.loadUrl(url);
	}

	@Override
	public void show() {
		if (webView != null) {
			loadPage(webView);
		}
		super.show();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void dismiss() {
		if (webView != null) {
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.dismiss();
	}
}
