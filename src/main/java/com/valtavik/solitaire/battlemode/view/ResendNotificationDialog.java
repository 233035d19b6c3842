/*
 * Yes/no prompt with the multiAskReSendNotification text. Yes calls
 * BattleServerRequests.resendNotification with the fragment and the game id, then dismisses; No
 * only dismisses. The fragment is held weakly, and the request is made only while it is still
 * reachable and the game has an id.
 */
package com.valtavik.solitaire.battlemode.view;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;
import com.valtavik.solitaire.battlemode.BattleServerRequests;
import com.valtavik.solitaire.battlemode.model.BattleGame;

import java.lang.ref.WeakReference;

public final class ResendNotificationDialog extends ButtonDialog {

  /**
   * Only gameId is read from it.
   */
  private BattleGame result;
  private WeakReference<BattleFragment> fragmentRef;

  public ResendNotificationDialog(final BattleFragment fragment,
                                  final BattleGame result) {
    super(fragment.getActivity(),
        ViewUtils.getDialogTheme(), (byte) 0);
    this.fragmentRef = new WeakReference<BattleFragment>(fragment);
    this.result = result;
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
    // Alpha 0 makes the window's default background drawable fully transparent.
    getWindow().getDecorView().getBackground().setAlpha(0);
    getWindow().setAttributes(attr);
  }

  @Override
  public final void show() {
    setMessage(R.string.multiAskReSendNotification);
    ((TextView) this.findViewById(R.id.message)).setTextColor(
        CompatUtils.getColor(getContext(), R.color.MultiRoundTextColor));
    // Not cancelable, so the back key cannot close it without a choice.
    this.setCancelable(false);
    this.setYesButton(R.string.yes, null);
    this.setNoButton(R.string.no, null);
    super.show();
  }

  @Override
  protected final void onYesClicked(View v) {
    BattleFragment fragment = fragmentRef.get();
    if (fragment != null) {
      // With a null gameId no request is made; the dialog still closes.
      if (result.gameId != null) {
        BattleServerRequests.resendNotification(fragment, result.gameId);
      }
    }
    dismiss();
  }

  @Override
  protected final void onNoClicked(View v) {
    dismiss();
  }
}
