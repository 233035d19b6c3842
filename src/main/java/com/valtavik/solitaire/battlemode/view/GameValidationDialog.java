/*
 * Non-cancelable prompt for replying to an invite, with the opponent's login, challenge points and
 * game type in its text. Yes and the neutral button answer through
 * BattleMenuPresenter.answerInvite with true and false, while the No slot closes the dialog
 * without answering. The presenter is held weakly, so if it has been collected a click only
 * dismisses.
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

public final class GameValidationDialog extends ButtonDialog {

  private BattleGame result;
  private WeakReference<BattleMenuPresenter> battleRef;

  public GameValidationDialog(final BattleMenuPresenter presenter,
                              final BattleGame result) {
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
    setMessage(getContext().getString(R.string.multiASkGameValidation,
        result.getOpponentLogin(), result.getOpponentChallengePoints(),
        BattleMenuPresenter.gameTypeText(getContext(), result.gameType)));
    ((TextView) this.findViewById(R.id.message)).setTextColor(
        CompatUtils.getColor(getContext(), R.color.MultiRoundTextColor));
    this.setCancelable(false);
    this.setYesButton(R.string.yes, null);
    // Three buttons: the neutral one carries the No label and declines, while the No slot is
    // labeled Cancel and sends no answer.
    this.setNeutralButton(R.string.no);
    this.setNoButton(R.string.cancel, null);
    super.show();
  }

  @Override
  protected final void onYesClicked(View v) {
    BattleMenuPresenter presenter = battleRef.get();
    if (presenter != null) {
      // The invite is identified by result.gameId; dismiss follows whether or not the presenter
      // was still reachable.
      presenter.answerInvite(result.gameId, true);
    }
    dismiss();
  }

  @Override
  protected final void onNeutralClicked(View v) {
    BattleMenuPresenter presenter = battleRef.get();
    if (presenter != null) {
      presenter.answerInvite(result.gameId, false);
    }
    dismiss();
  }

  @Override
  protected final void onNoClicked(View v) {
    dismiss();
  }
}
