/*
 * A popup that announces battle mode and supplies its layout and close-button ids to
 * AbstractPopup. Closing it and clicking it both set the "tryNewBattleMode" pref and dismiss it
 * through the activity. A click also opens the battle view. The casts in both handlers need the
 * activity to be a SolitaireActivity.
 */
package com.valtavik.solitaire.view.dialog;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.view.AbstractPopup;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;

public final class MultiplayerNotificationPopup extends AbstractPopup {
  private boolean battleMode;

  public MultiplayerNotificationPopup(SolitaireActivity activity, boolean battleMode) {
    super(activity);
    this.battleMode = battleMode;
  }

  @Override protected final void onClose(AbstractGameActivity activity) {
    SolitaireActivity solitaireActivity = (SolitaireActivity) activity;
    solitaireActivity.putBooleanPref("tryNewBattleMode", true);
    solitaireActivity.dismissMultiplayerPopup();
  }

  @Override protected final void onPopupClick(AbstractGameActivity activity) {
    SolitaireActivity solitaireActivity = (SolitaireActivity) activity;
    solitaireActivity.putBooleanPref("tryNewBattleMode", true);
    solitaireActivity.dismissMultiplayerPopup();
    // The battle view opens after the popup is dismissed and is passed a null argument.
    solitaireActivity.openBattleView(null);
  }

  @Override protected final int getLayoutId() {
    return R.layout.multi_popup_window;
  }

  @Override protected final int getCloseButtonId() {
    return R.id.multiplayerNotifClose;
  }
}
