/*
 * Hosts battle mode. The work is done by a BattleFragment that is added without a view and is
 * looked up by its tag after recreation. This activity routes view clicks, menu choices, back
 * presses, incoming battle messages and activity results to that fragment. The overflow menu is
 * built from the fragment's page state. Each menu entry is a static Runnable that holds the
 * activity weakly, so a pending task cannot keep it alive.
 */
package com.valtavik.solitaire.battlemode;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameViewProvider;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.view.GameScreen;

import java.lang.ref.WeakReference;

public class SolitaireBattleActivity extends AbstractSolitaireActivity
        implements GameViewProvider {

    private BattleFragment battleFragment;
    private boolean notifyEnabled;

    /** called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSolitaireApplication().attachAchievements(this);

        // The fragment manager restores an added fragment after recreation, so the fragment is
        // looked up by tag first; creating one unconditionally would add a second copy. Several
        // later methods dereference battleFragment without a null check, so it must be set by the
        // end of onCreate.
        battleFragment = (BattleFragment) getSupportFragmentManager().findFragmentByTag("battleFragment");
        if (battleFragment == null) {
            battleFragment = new BattleFragment();
            getSupportFragmentManager().beginTransaction().add(battleFragment, "battleFragment").commit();
        }

        // Snapshot of the notification preference, compared in onActivityResult to detect a
        // change, and moved on to each value sent.
        notifyEnabled = getBooleanPref("battleShouldNotify", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Request 776 (the invite chooser) counts a friend invited to duel. Request 100 re-reads the
        // notification preference and contacts the server only if it differs from the last value
        // sent.
        if (requestCode == 776) {
            getOrCreateAchievementHelper().inviteFriendToDuel();
        } else if (requestCode == 100) {
            final boolean shouldNotify = getBooleanPref("battleShouldNotify", true);
            if (notifyEnabled != shouldNotify) {
                Log.d("SolBattleFrag", "Change notif params");
                BattleServerRequests.changeNotifPref(battleFragment);
                notifyEnabled = shouldNotify;
            }
        }
        // The superclass is called last, for every request code, so its own result handling still
        // runs after the battle-specific cases.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected final void populateMenu(LinearLayout container) {
        TextView favItem;
        // Logout is offered only when the page state exceeds 2. Options and help are always added
        // after it, in that order.
        if (battleFragment.getPageState() > 2) {
            favItem = createShareItem(R.string.menuLogout, new LogoutTask(this));
            favItem.setBackgroundResource(R.drawable.multi_menu_back_selector);
            container.addView(favItem);
        }

        favItem = createShareItem(R.string.options, new OptionsTask(this));
        favItem.setBackgroundResource(R.drawable.multi_menu_back_selector);
        container.addView(favItem);

        favItem = createShareItem(R.string.help, new HelpTask(this));
        favItem.setBackgroundResource(R.drawable.multi_menu_back_selector);
        container.addView(favItem);

        // The block list needs the same state above 2 and is excluded for state 8. For example,
        // state 3 shows logout, options, help and block list; state 8 shows only logout, options
        // and help; state 2 shows only options and help.
        if (battleFragment.getPageState() > 2 && battleFragment.getPageState() != 8) {
            favItem = createShareItem(R.string.blockList, new BlockListTask(this));
            favItem.setBackgroundResource(R.drawable.multi_menu_back_selector);
            container.addView(favItem);
        }
    }

    public void handleShowPlayerStats(View v) {
        if (battleFragment != null) {
            battleFragment.showAccountDetails();
        }
    }

    public void handleRefreshMultiAccount(View v) {
        if (battleFragment != null) {
            battleFragment.resumeBattleGame();
        }
    }

    public void handleShowLeaderboard(View v) {
        if (battleFragment != null) {
            battleFragment.showAccountCreatedMessage();
        }
    }

    public void handleGoBack(View v) {
        // The fragment gets the first chance at the back action. The activity finishes only when
        // the fragment is missing or reports the event unhandled.
        if (battleFragment == null || !battleFragment.handleBackPressed()) {
            finish();
        }
    }

    public void handleSendReNotification(View v) {
        battleFragment.notifyBattleReady();
    }

    @Override
    public void handleMenuMore(View view) {
        super.handleMenuMore(view, 0, R.color.MultiTopBarBackColor);
    }

    @Override
    public final GameScreen getGameView() {
        return battleFragment.getGameScreen();
    }

    @Override
    public void onBattleStart() {
        battleFragment.finishBattleGame();
    }

    @Override
    public void onBattleEnd() {
        battleFragment.restartRound();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ViewUtils.clearView(findViewById(R.id.MultiContainer));
    }

    @Override
    public void onBattleGameReceived(String message) {
        if (battleFragment != null) {
            battleFragment.onBattleMessage(message);
        }
    }

    /**
     * Each menu task holds the activity weakly. A menu callback that fires after the activity is
     * gone then does nothing instead of touching a dead activity.
     */
    private static final class LogoutTask implements Runnable {
        WeakReference<SolitaireBattleActivity> activityRef;

        public LogoutTask(SolitaireBattleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final SolitaireBattleActivity activity = activityRef.get();
            if (activity != null) {
                BattleServerRequests.logout(activity.battleFragment, true, true);
            }
        }
    }

    private static final class OptionsTask implements Runnable {
        WeakReference<SolitaireBattleActivity> activityRef;

        public OptionsTask(SolitaireBattleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final SolitaireBattleActivity activity = activityRef.get();
            if (activity != null) {
                // Opens the options screen on the "multiPref" preferences and passes this
                // activity's simple class name as the last argument.
                OptionsPrefsUtils.openOptionsScreen(activity, "multiPref", activity.getClass()
                        .getSimpleName());
            }
        }
    }

    private static final class HelpTask implements Runnable {
        WeakReference<SolitaireBattleActivity> activityRef;

        public HelpTask(SolitaireBattleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final SolitaireBattleActivity activity = activityRef.get();
            // The help entry also checks for a missing fragment before asking it to refresh its
            // menu view.
            if (activity != null && activity.battleFragment != null) {
                activity.battleFragment.refreshMenuView();
            }
        }
    }

    private static final class BlockListTask implements Runnable {
        WeakReference<SolitaireBattleActivity> activityRef;

        public BlockListTask(SolitaireBattleActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run() {
            final SolitaireBattleActivity activity = activityRef.get();
            if (activity != null) {
                activity.battleFragment.openBlockedList();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The ad manager's answer is only logged. The back press continues to handleGoBack
            // whatever it returns.
            if (AdsManager.onBackPressed(this)) {
                Log.i("AdsBelote", "Back pressed on Ads");
            }

            handleGoBack(null);
            // Returning true consumes the key, so the platform's default back handling never runs
            // and handleGoBack alone decides whether to finish.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
