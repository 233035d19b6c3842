/*
 * Non-cancelable yes/no prompt whose text is multiASkGameGiveUp filled with the opponent's login.
 * Yes passes the game to the presenter's onGameSelectedEntry and No does not; both paths dismiss
 * the dialog. The presenter sits behind a weak reference, so Yes only dismisses once it has been
 * collected.
 */
package com.valtavik.solitaire.battlemode.view;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattleGame;

import java.lang.ref.WeakReference;

public final class GiveUpDialog extends ButtonDialog {

  private BattleGame result;
  /**
   * Weak, so the dialog does not keep the presenter from being collected.
   */
  private WeakReference<BattleMenuPresenter> battleRef;

  public GiveUpDialog(final BattleMenuPresenter presenter, final BattleGame result) {
    super(presenter.getActivity(),
        ViewUtils.getDialogTheme(), (byte) 0);
    this.battleRef = new WeakReference<BattleMenuPresenter>(presenter);
    this.result = result;
  }

  @Override
  protected final void setupWindow() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WindowManager.LayoutParams attr = getWindow().getAttributes();
    getWindow().getDecorView().getBackground().setAlpha(0);
    getWindow().setAttributes(attr);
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
  public final void show() {
    setMessage(getContext().getString(R.string.multiASkGameGiveUp, result.getOpponentLogin()));
    ((TextView) this.findViewById(R.id.message)).setTextColor(
        CompatUtils.getColor(getContext(), R.color.MultiRoundTextColor));
    // With cancel off, the back key does not close the prompt; it closes through Yes or No.
    this.setCancelable(false);
    this.setYesButton(R.string.yes, null);
    this.setNoButton(R.string.no, null);
    super.show();
  }

  @Override
  protected final void onYesClicked(View v) {
    BattleMenuPresenter presenter = battleRef.get();
    if (presenter != null) {
      presenter.onGameSelectedEntry(result);
    }
    dismiss();
  }

  @Override
  protected final void onNoClicked(View v) {
    dismiss();
  }
}
