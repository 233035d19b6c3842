package com.valtavik.library.view;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtavik.library.common.R;

/**
 * A WebViewDialog whose page is either a url (file:, http:, https:) or HTML text, with a credit
 * line under it.
 */
public class HtmlDialog extends WebViewDialog {

	public HtmlDialog(Activity activity, String contentOrUrl, String credit, boolean closeButton, String title) {
		super(activity, contentOrUrl, ViewUtils.getFullscreenTheme(false), closeButton, title);
		if (credit != null) {
			final TextView creditView = (TextView) findViewById(R.id.webDialogCredit);
			creditView.setText(Html.fromHtml(credit));
			creditView.setMovementMethod(LinkMovementMethod.getInstance());
			creditView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected final void loadPage(WebView view) {
		final String page = getUrl();
		if (page.startsWith("file:") || page.startsWith("http:") || page.startsWith("https:")) {
			view.loadUrl(page);
		} else {
			view.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "UTF-8", null);
		}
	}
}
