package com.valtavik.solitaire.view.dialog;

import android.webkit.WebView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;

/**
 * Version dialog: the release notes page of the assets under a title naming the version. Shown
 * from the version label, and once after an upgrade (newVersion), when the title announces it.
 */
public final class DialogContentBuilder extends ButtonDialog {

  public DialogContentBuilder(SolitaireActivity activity, String localeFolder, String versionName,
      boolean newVersion) {
    super(activity);
    setTitle(activity.getString(newVersion ? R.string.newVersionDialog : R.string.versionDialog,
        versionName));
    WebView content = new WebView(activity);
    content.loadUrl(getVersionContent(localeFolder, versionName));
    setCustomView(content);
    setYesButton(R.string.ok, null);
    disableNoButton();
  }

  /**
   * The release notes page of the locale's asset folder. One page lists every version up to the
   * current one, so the version does not change the page.
   */
  public static String getVersionContent(String locale, String version) {
    return "file:///android_asset/" + locale + "/version.html";
  }
}
