/*
 * Shows the outcome of a battle game as an icon-plus-text row with a single OK button. show()
 * first reports the result to the host activity's achievement helper, then builds and displays the
 * row only if the game is finished; for an unfinished game the dialog is never shown. OK passes
 * the message string given to the constructor to BattleServerRequests.removeNotification, then
 * dismisses. The fragment is held weakly, so the report and the removal are skipped once it is
 * gone.
 */
package com.valtavik.solitaire.battlemode.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;
import com.valtavik.solitaire.battlemode.BattleServerRequests;
import com.valtavik.solitaire.battlemode.model.BattleGame;

import java.lang.ref.WeakReference;

public final class GameEndedDialog extends ButtonDialog {

  /**
   * Used as the key for removeNotification on OK and exposed by getMessage; it is not the text the
   * dialog displays.
   */
  private String message;
  private BattleGame result;
  private WeakReference<BattleFragment> fragmentRef;

  public GameEndedDialog(final BattleFragment fragment,
                         final BattleGame result,
                         final String message) {
    super(fragment.getActivity(),
        ViewUtils.getDialogTheme(), (byte) 0);
    this.fragmentRef = new WeakReference<BattleFragment>(fragment);
    this.result = result;
    this.message = message;
  }

  @Override
  protected final void setupWindow() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    WindowManager.LayoutParams attr = getWindow().getAttributes();
    // Alpha 0 makes the window's default background drawable fully transparent.
    getWindow().getDecorView().getBackground().setAlpha(0);
    getWindow().setAttributes(attr);
  }

  public final String getMessage() {
    return message;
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
    // The achievement report comes before the isFinished check, so it runs even when nothing is
    // displayed; it is skipped only when the fragment or its activity is gone. The cast requires
    // the host activity to be an AbstractSolitaireActivity, or it throws ClassCastException.
    BattleFragment fragment = fragmentRef.get();
    if (fragment != null && fragment.getActivity() != null) {
      ((AbstractSolitaireActivity) fragment.getActivity()).getOrCreateAchievementHelper()
          .onBattleGameFinished(result, result.isWon());
    }
    if (result.isFinished()) {
      LinearLayout resultView = new LinearLayout(getContext());
      resultView.setOrientation(LinearLayout.HORIZONTAL);
      ImageView resultImage = new ImageView(getContext());
      // The icon is a square of game_notification_icon_size pixels on each side, separated from
      // the text by a right margin of game_notification_margin.
      int iconSize = getContext().getResources().getDimensionPixelSize(R.dimen.game_notification_icon_size);
      resultView.addView(resultImage, new LinearLayout.LayoutParams(iconSize, iconSize));
      ((LinearLayout.LayoutParams) resultImage.getLayoutParams()).rightMargin =
          getContext().getResources().getDimensionPixelSize(R.dimen.game_notification_margin);
      TextView resultText = new TextView(getContext());
      resultText.setTextColor(CompatUtils.getColor(getContext(), R.color.MultiRoundTextColor));
      CompatUtils.setTextAppearance(resultText, R.style.GameEndedNotificationTextStyle);
      resultView.addView(resultText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      ((LinearLayout.LayoutParams) resultText.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

      String resultMessage;
      int imageResourceId;
      // Tie is tested before win, so a tied game gets the draw text and icon even if isWon is
      // true; a result neither tied nor won is shown as lost. All three texts take the opponent's
      // login and my challenge points.
      if (result.isTied()) {
        resultMessage = getContext().getString(R.string.multiShowDrawGameNotif, result.getOpponentLogin(), result.getMyChallengePoints());
        imageResourceId = R.drawable.draw;
      } else if (result.isWon()) {
        resultMessage = getContext().getString(R.string.multiShowWonGameNotif, result.getOpponentLogin(), result.getMyChallengePoints());
        imageResourceId = R.drawable.result_ok;
      } else {
        resultMessage = getContext().getString(R.string.multiShowLostGameNotif, result.getOpponentLogin(), result.getMyChallengePoints());
        imageResourceId = R.drawable.result_bad;
      }
      resultText.setText(resultMessage);
      resultImage.setImageResource(imageResourceId);

      this.setCustomView(resultView);
      this.setCancelable(false);
      this.setYesButton(R.string.ok, null);
      // Only the OK button is left, and with cancel off the back key cannot close the dialog.
      this.disableNoButton();
      super.show();
    }
  }

  @Override
  protected final void onYesClicked(View v) {
    BattleFragment fragment = fragmentRef.get();
    if (fragment != null) {
      BattleServerRequests.removeNotification(fragment, this.message);
    }
    dismiss();
  }

  @Override
  protected final void onNoClicked(View v) {
    dismiss();
  }
}
