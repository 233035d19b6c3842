/*
 * Confirms and then deletes the statistics of one game type. show() turns the numeric type into a
 * game name and a variant label for the confirmation message. Yes starts ResetGameStatsTask, which
 * deletes off the UI thread through a GameStats helper and returns the number of deleted entries,
 * or -1. Back on the UI thread, the task shows a toast with that count or an error, and restarts
 * the stats screen after a success.
 */
package com.valtavik.solitaire.stats.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.stats.GameStats;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;

import java.lang.ref.WeakReference;

public final class ResetGameStatsDialog extends ButtonDialog {

    private WeakReference<Activity> activityRef;
    /**
     * Chooses the labels in show() and is the argument to GameStats.deleteByType.
     */
    private int gameType;

    public ResetGameStatsDialog(Activity activity, int gameType) {
        super(activity, ViewUtils.getDialogTheme());

        this.activityRef = new WeakReference<>(activity);
        this.gameType = gameType;
    }

    @Override
    public final void show() {

        final int type = gameType;
        final Context res = getContext();

        CharSequence gameStr;
        CharSequence typeStr;

        // The SolitaireGameRules checks pick the game family and the numeric type picks the
        // variant. For example, type 7 gives FreeCell with the twoCells label, 6 gives threeCells,
        // and any other FreeCell type gives fourCells.
        if (SolitaireGameRules.isFreeCell(type)) {
            gameStr = res.getText(R.string.freecellGameType);
            if (type == 7) {
                typeStr = res.getText(R.string.twoCells);
            } else if (type == 6) {
                typeStr = res.getText(R.string.threeCells);
            } else {
                typeStr = res.getText(R.string.fourCells);
            }

        } else if (SolitaireGameRules.isSpider(type)) {
            gameStr = res.getText(R.string.spiderGameType);
            // Spider: 2 gives one suit, 3 gives two suits, and any other Spider type gives four
            // suits.
            if (type == 2) {
                typeStr = res.getText(R.string.oneSuit);
            } else if (type == 3) {
                typeStr = res.getText(R.string.twoSuits);
            } else {
                typeStr = res.getText(R.string.fourSuits);
            }

        } else if (SolitaireGameRules.isPyramid(type)) {
            gameStr = res.getText(R.string.pyramidGameType);
            // Pyramid: 8 gives three cards, and any other Pyramid type gives two cards.
            if (type == 8) {
                typeStr = res.getText(R.string.threeCards);
            } else {
                typeStr = res.getText(R.string.twoCards);
            }

        } else if (SolitaireGameRules.isTriPeaks(type)) {
            gameStr = res.getText(R.string.triPeaksGameType);
            // TriPeaks has no variant label; an empty string fills the second format slot.
            typeStr = "";

        } else if (SolitaireGameRules.isKings(type)) {
            gameStr = res.getText(R.string.kingSolitaireGameType);
            // Kings: 15 gives three cards, and otherwise two cards.
            if (type == 15) {
                typeStr = res.getText(R.string.threeCards);
            } else {
                typeStr = res.getText(R.string.twoCards);
            }

        } else if (SolitaireGameRules.isGaps(type)) {
            gameStr = res.getText(R.string.gapsSolitaireGameType);
            // Gaps: 17 gives the two-ways label, and any other Gaps type gets no label.
            if (type == 17) {
                typeStr = res.getText(R.string.gapsTwoWays);
            } else {
                typeStr = "";
            }

        } else {

            // Any type matched by none of the checks above counts as classic. Type 1 gives three
            // cards and everything else gives one card.
            gameStr = res.getText(R.string.classicGameType);
            if (type == 1) {
                typeStr = res.getText(R.string.threeCards);
            } else {
                typeStr = res.getText(R.string.oneCard);
            }
        }

        // Game name and variant are combined by the gametypeText format and then placed into the
        // delete confirmation text.
        CharSequence gameTypeStr = res.getString(R.string.gametypeText, gameStr, typeStr);
        CharSequence deleteCurrentType = getContext().getString(R.string.stats_delete_currentType, gameTypeStr);

        setMessage(deleteCurrentType);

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
                // The deletion runs as a background task. If it cannot be started, the failure is
                // only logged and the dialog still closes.
                TaskExecutor.execute(new ResetGameStatsTask(a, gameType));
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
     * Static, holding the activity weakly, so a running deletion does not keep a closed screen in
     * memory.
     */
    public static final class ResetGameStatsTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<Activity> activityRef;
        private int gameType;

        public ResetGameStatsTask(Activity activity, int gameType) {
            this.activityRef = new WeakReference<>(activity);
            this.gameType = gameType;
        }

        @Override
        protected final Integer doInBackground(Void... params) {
            return resetGameStats();
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // A negative count means the delete threw or the activity was gone. The error toast
            // is shown then, if the activity is still there.
            Activity a = activityRef.get();
            if (a != null) {
                if (result >= 0) {

                    // The count is formatted with %d for the success message. Using the
                    // application context for the toast keeps the toast independent of this
                    // activity.
                    Toast.makeText(a.getApplicationContext(), a.getString(R.string.stats_delete_ok, String.format("%d", result)), Toast.LENGTH_SHORT).show();
                    // Restarting the stats screen makes it show the reduced statistics.
                    if (a instanceof SolitaireStatsActivity) {
                        ((SolitaireStatsActivity) a).restartActivity();
                    }

                } else {
                    Toast.makeText(a, a.getText(R.string.stats_reset_error), Toast.LENGTH_SHORT).show();
                }
            }
        }

        private Integer resetGameStats() {

            GameStats statsHelper = null;
            Activity a = activityRef.get();
            if (a != null) {
                try {

                    // Reuses the activity's own helper for a game screen; any other activity gets
                    // a fresh GameStats.
                    if (a instanceof AbstractSolitaireActivity) {
                        statsHelper = ((AbstractSolitaireActivity) a).getStatsHelper();
                    } else {
                        statsHelper = new GameStats(a);
                    }
                    return statsHelper.deleteByType(gameType);

                } catch (Exception e) {
                    Log.e("AsyncBel", "Cannot reset stats", e);
                } finally {
                    // Runs after the deletion count has been computed, so the helper is closed on
                    // success and on failure alike.
                    if (statsHelper != null) {
                        statsHelper.closeWithHelper();
                    }
                }
            }
            return -1;
        }
    }
}
