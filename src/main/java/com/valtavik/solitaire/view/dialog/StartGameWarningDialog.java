package com.valtavik.solitaire.view.dialog;

import android.view.View;

import com.valtavik.library.view.ButtonDialog;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;

import java.lang.ref.WeakReference;

/**
 * Warns that starting a new game ends the one in progress. Yes goes on to the start dialog, no
 * keeps the current game. The game itself is force-finished once the new one starts.
 */
public final class StartGameWarningDialog extends ButtonDialog {

  private WeakReference<SolitaireActivity> activityRef;

  public StartGameWarningDialog(SolitaireActivity activity) {
    super(activity);
    activityRef = new WeakReference<>(activity);
    setMessage(R.string.startGameWarningMessage);
    setYesButton(R.string.yes, null);
    setNoButton(R.string.no, null);
  }

  @Override protected final void onYesClicked(View v) {
    super.onYesClicked(v);
    final SolitaireActivity activity = activityRef.get();
    if (activity != null) {
      // Posted after the dismissal, so the activity forgets this dialog before it tracks the
      // start dialog.
      activity.getMainHandler().post(new Runnable() {
        @Override public void run() {
          activity.showAutoCloseDialog();
        }
      });
    }
  }
}
