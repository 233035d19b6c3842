/*
 * Modal dialog that shows the multiBadVersionError message with Download and Cancel buttons.
 * Download builds an ACTION_VIEW intent for the URL from AppUtils.getPlayStoreUrl, starts it from
 * the fragment's activity, then dismisses. Cancel only dismisses. The fragment is held through a
 * weak reference, so the dialog does not keep it reachable.
 */
package com.valtavik.solitaire.battlemode.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;

import java.lang.ref.WeakReference;

public final class BadVersionDialog extends ButtonDialog {

  /**
   * Weak so an open dialog does not keep the fragment alive; once it has been collected, Download
   * just dismisses without launching anything.
   */
  private WeakReference<BattleFragment> fragmentRef;

  public BadVersionDialog(final BattleFragment fragment) {
    super(fragment.getActivity(),
        ViewUtils.getDialogTheme(), (byte) 0);
    this.fragmentRef = new WeakReference<BattleFragment>(fragment);
  }

  @Override
  protected final int getDialogBackground() {
    return R.drawable.multi_alert_back;
  }

  @Override
  protected final int getButtonSelector() {
    return R.drawable.menu_button_selector;
  }

  @Override
  protected final void setupWindow() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WindowManager.LayoutParams attr = getWindow().getAttributes();
    getWindow().setAttributes(attr);
  }

  @Override
  public final void show() {
    this.setMessage(R.string.multiBadVersionError);
    ((TextView) this.findViewById(R.id.message)).setTextColor(
        CompatUtils.getColor(getContext(), R.color.MultiRoundTextColor));
    // With cancel turned off, the back key cannot close the dialog, so it ends through one of its
    // two buttons.
    this.setCancelable(false);
    this.setYesButton(R.string.download, null);
    this.setNoButton(R.string.cancel, null);
    super.show();
  }

  @Override
  protected final void onYesClicked(View v) {
    BattleFragment fragment = fragmentRef.get();
    if (fragment != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(
          AppUtils.getPlayStoreUrl(fragment.getActivity())));
      fragment.getActivity().startActivity(intent);
    }
    dismiss();
  }

  @Override
  protected final void onNoClicked(View v) {
    dismiss();
  }
}
