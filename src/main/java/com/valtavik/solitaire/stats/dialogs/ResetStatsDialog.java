/*
 * Confirms and then wipes all game statistics. Yes starts ResetStatsTask, which resets through a
 * GameStats helper on a background thread and reports success as a Boolean. On the UI thread a
 * toast then reports the result, and on success the stats screen restarts to show the emptied
 * data.
 */
package com.valtavik.solitaire.stats.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.stats.GameStats;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;

import java.lang.ref.WeakReference;

public final class ResetStatsDialog extends ButtonDialog {

    private WeakReference<Activity> activityRef;

    public ResetStatsDialog(Activity activity) {
        super(activity, ViewUtils.getDialogTheme());

        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void show() {

        // One fixed confirmation message is used, since no game type is involved.
        setMessage(getContext().getText(R.string.stats_validate_reset));

        setCancelable(false);

        setYesButton(R.string.yes, null);
        setNoButton(R.string.no, null);

        super.show();
    }

    @Override
    protected final void onYesClicked(View v) {

        Activity a = activityRef.get();
        if (a != null) {
            try {
                // The reset runs in the background; if it cannot be started, the error is logged
                // and the dialog still closes.
                TaskExecutor.execute(new ResetStatsTask(a));
            } catch (Exception e) {
                Log.e("BelRstStats", "Cannot execute AsyncResetStatsTask", e);
            }
        }
        cancel();
    }

    @Override
    protected final void onNoClicked(View v) {
        cancel();
    }

    /**
     * Static, with a weak activity reference, so a pending reset never holds on to a closed
     * screen.
     */
    public static final class ResetStatsTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<Activity> activityRef;

        public ResetStatsTask(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            return resetStats();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // False covers both a failed reset and a collected activity. The error toast is shown
            // for a failed reset while the activity is still there.
            Activity a = activityRef.get();
            if (a != null) {
                if (result) {

                    Toast.makeText(a, a.getText(R.string.stats_reset_ok), Toast.LENGTH_SHORT).show();
                    // The stats screen is restarted so it shows the emptied statistics.
                    if (a instanceof SolitaireStatsActivity) {
                        ((SolitaireStatsActivity) a).restartActivity();
                    }

                } else {
                    Toast.makeText(a, a.getText(R.string.stats_reset_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        private Boolean resetStats() {

            GameStats statsHelper = null;
            Activity a = activityRef.get();
            if (a != null) {
                try {

                    // A game screen supplies its own helper; any other activity gets a new
                    // GameStats built on it.
                    if (a instanceof AbstractSolitaireActivity) {
                        statsHelper = ((AbstractSolitaireActivity) a).getStatsHelper();
                    } else {
                        statsHelper = new GameStats(a);
                    }
                    return statsHelper.resetStats();

                } catch (Exception e) {
                    Log.e("AsyncSol", "Cannot reset stats", e);
                } finally {
                    // The finally block closes the helper after resetStats() has returned, whether
                    // the reset succeeded or threw.
                    if (statsHelper != null) {
                        statsHelper.closeWithHelper();
                    }
                }
            }
            // Reached when the activity is gone or the reset threw.
            return Boolean.FALSE;
        }
    }
}
