/*
 * Runs the multiplayer battle flow inside one fragment, switching between presenter-drawn menu
 * pages and an in-game GameScreen according to the integer currentPage. Page values below 20 are
 * drawn by BattleMenuPresenter.refreshScreen; values of 20 and above mean a round is on screen,
 * played by a solitaire controller chosen from that round's rules. setPageState pushes the
 * previous page onto pageHistory, and handleBackPressed pops it. Server results arrive through the
 * public on*, apply* and update* methods, which update the shared BattleLobby and, when a
 * presenter exists, refresh its views. Unsent round state is saved through PersistenceTasks on
 * pause or back and deleted once a round result succeeds; the static message flags are shared by
 * every instance.
 */
package com.valtavik.solitaire.battlemode;

import android.content.ComponentCallbacks;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.valtavik.library.common.TaskExecutor;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.SolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattleLobby;
import com.valtavik.solitaire.battlemode.model.BattleRound;
import com.valtavik.solitaire.battlemode.view.BattleMenuPresenter;
import com.valtavik.solitaire.battlemode.view.MultiAccountView;
import com.valtavik.solitaire.battlemode.view.MultiBlockedListView;
import com.valtavik.solitaire.battlemode.view.MultiGameDetailPanel;
import com.valtavik.solitaire.battlemode.view.MultiLeaderboardView;
import com.valtavik.solitaire.battlemode.view.MultiPlayerDetailView;
import com.valtavik.solitaire.ctrl.CanFieldGameCtrl;
import com.valtavik.solitaire.ctrl.FreeCellGameCtrl;
import com.valtavik.solitaire.ctrl.GapsGameCtrl;
import com.valtavik.solitaire.ctrl.KingSolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.PyramidGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.SpiderSolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.TriPeaksGameCtrl;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;
import com.valtavik.solitaire.model.TriPeaksGameContext;
import com.valtavik.solitaire.util.PersistenceTasks;
import com.valtavik.solitaire.view.GameScreen;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BattleFragment extends GameFragment implements ComponentCallbacks {

    private static final String TAG = "SolBattleFrag";

    /**
     * Static, so it outlives any one fragment instance. Only onBattleMessage sets it and only
     * clearBattleMessage clears it; while it is true, isBattleAvailable returns false.
     */
    public static boolean newBattleReceived = false;
    /**
     * Game id from the latest onBattleMessage. isGameExpired compares games against it, and
     * clearBattleMessageFor clears it only when the ids match.
     */
    public static String pendingBattleMessage = null;

    /**
     * Non-null makes onDestroy and back from page 3 call logout, and decides where back goes after
     * a finished round: page 6 with an opponent, page 1 without one.
     */
    private String currentOpponent;

    /**
     * Assigned only in the constructor; clearBattle, restartBattleGame and onDestroy empty it
     * through reset instead of replacing it.
     */
    private BattleLobby battleState;

    /**
     * Created lazily by ensureMenuView or by the login path in onResume, and released and nulled
     * in onDestroyView and onDestroy; most callbacks below do nothing while it is null.
     */
    private BattleMenuPresenter menuView;

    /**
     * Battle shown on page 6 and used to locate rounds when saving or deleting round state;
     * showBattle sets it, and back from page 6 and onDestroy clear it.
     */
    private BattleGame currentGame;

    /**
     * Stack of earlier pages. Only setPageState pushes; direct writes to currentPage (SHOW_PAGE,
     * ensureMenuView, back handling) skip it.
     */
    private LinkedList<Integer> pageHistory;

    private String pendingAccount;

    /**
     * Starts at 0. Below 20 the menu presenter draws the page; 20 and above is the game screen.
     */
    private int currentPage;

    /**
     * Round id whose result is being sent. finishCurrentRound skips a round equal to it, so one
     * round is not sent twice while a request is pending.
     */
    private String sendingFor = null;

    /**
     * Zero until markActivityTime is first called; onResume treats zero as stale and rechecks the
     * session.
     */
    private long lastActivityTime;

    public BattleFragment() {
        battleState = new BattleLobby();
        pageHistory = new LinkedList<>();
    }

    public String getCurrentOpponent() {
        return currentOpponent;
    }

    public void setCurrentOpponent(String currentOpponent) {
        this.currentOpponent = currentOpponent;
    }

    /**
     * Pushes the old page only when the new page is non-zero and different. From page 3,
     * setPageState(6) pushes 3; a second setPageState(6) pushes nothing; setPageState(0) sets the
     * page and leaves history untouched.
     */
    public void setPageState(int pageState) {
        if (pageState != 0 && currentPage != pageState) {
            pageHistory.addLast(currentPage);
        }
        currentPage = pageState;
    }

    public int getPageState() {
        return currentPage;
    }

    public void putBattleValue(String key, String value) {
        if (battleState != null) {
            battleState.setIdentity(key, value);
        }
    }

    public void markActivityTime() {
        lastActivityTime = System.currentTimeMillis();
    }

    public String getBattleId() {
        if (battleState == null) {
            return null;
        } else {
            return battleState.getLogin();
        }
    }

    /**
     * Returns the lobby's level, the same field setBattleLevel writes, or -1 when there is no
     * lobby.
     */
    public int getBattleNumber() {
        if (battleState == null) {
            return -1;
        } else {
            return battleState.getLevel();
        }
    }

    public void setBattleLevel(int level) {
        battleState.setLevel(level);
    }

    /**
     * Returns the lobby's current round number, which setBattleMode writes, or -1 when there is no
     * lobby.
     */
    public int getBattleLevel() {
        if (battleState == null) {
            return -1;
        } else {
            return battleState.getCurrentRoundNo();
        }
    }

    public void setBattleMode(int level) {
        battleState.setCurrentRoundNo(level);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the presenter with its views lets a later onResume or ensureMenuView build a
        // fresh one.
        if (menuView != null) {
            menuView.release();
            menuView = null;
        }
    }

    /**
     * Get the messaging token for this app.
     *
     * @return Firebase messaging token (might be null)
     */
    public static String getMessagingToken() {
        try {
            return FirebaseInstanceId.getInstance().d();
        } catch (Exception ignored) {
            // Any exception from the token lookup is logged and turned into null instead of
            // propagating.
            Log.e(TAG, "Cannot get firebase messaging token", ignored);
            return null;
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        System.out.println(">>> Hidden changed : " + isHidden);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Intent extras are handled first. A "login" extra equal to the stored lastLoginKey
        // preference hands control to the presenter and skips the page logic below.
        Intent intent = getActivity().getIntent();

        if (intent != null) {
            String pendingLogin = intent.getStringExtra("login");
            // An empty extra, or one that differs from the stored login, falls through to normal
            // page handling.
            if (pendingLogin != null && !"".equals(pendingLogin)
                    && pendingLogin.equals(((AbstractSolitaireActivity) getActivity()).getStringPref("lastLoginKey", null))) {
                if (menuView == null) {
                    System.out.println(">>> MenuView : " + menuView + " (create on resume " + this + ")");
                    menuView = new BattleMenuPresenter(BattleFragment.this);
                }
                // Removed before the presenter runs, so a later resume of the same intent does not
                // repeat the login request.
                intent.removeExtra("login");
                menuView.onLoginRequested();
                return;
            }
            // SHOW_PAGE sets the page directly, without pushing history. Like the login extra, it
            // is removed so that a later resume does not force the page again.
            int showPage = intent.getIntExtra("SHOW_PAGE", -1);
            if (showPage != -1) {
                currentPage = showPage;
                intent.removeExtra("SHOW_PAGE");
            }
        }

        // Menu pages: ensureMenuView creates the presenter and refreshes. It may also move page 0
        // to 1. Pages 3 and 6 are then redrawn through their own entry points.
        if (currentPage < 20) {
            ensureMenuView();
            if (currentPage == 3) {
                menuView.showMainMenu(false);
                return;
            }
            // Passing false means notifyBattleOpponent queries the server only when isGameExpired
            // returns false for this game.
            if (currentPage == 6 && currentGame != null) {
                showBattle(currentGame, false);
                return;
            }
        } else {
            // A game page with no GameScreen falls back to the menu. An opponent and a battle show
            // the battle with notification; an opponent alone shows the main menu; otherwise the
            // page resets to 0.
            if (getGameScreen() == null) {
                if (menuView != null && currentOpponent != null) {
                    if (currentGame != null) {
                        showBattle(currentGame, true);
                    } else {
                        menuView.showMainMenu(true);
                    }
                } else {
                    // Page 0 is set without pushing history, so earlier history entries remain.
                    setPageState(0);
                    if (menuView == null) {
                        ensureMenuView();
                    } else {
                        menuView.refreshScreen();
                    }
                }
            } else {
                // Retry battle state update only if last activity was a long time ago (10 min)
                boolean durationOK = (lastActivityTime != 0)
                        && (System.currentTimeMillis() - lastActivityTime <= 600000L);
                // With zero or more than 600000 ms since the last activity, the session is
                // rechecked. Example: last activity 660000 ms ago, so durationOK is false and
                // checkSession runs.
                if (!durationOK) {
                    BattleServerRequests.checkSession(this);
                }

                // With refresh false, the content view is replaced only if CarpetView is missing,
                // so resuming over an existing game layout keeps its views.
                showLayout((AbstractSolitaireActivity) getActivity(), getGameScreen().getLayoutId(), false);
                getGameScreen().resumeGame();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves only on page exactly 20, for the round matching the controller's round id.
        if (currentPage == 20 && currentGame != null && getGameScreen() != null) {
            try {
                BattleRound game = currentGame.findRound(
                        getGameScreen().getSolitaireGameCtrl().getBattleRoundId());
                // save the current state only if it has not been sent
                if (!getGameScreen().getSolitaireGameCtrl().getGameContext().dataSent) {
                    // The state is keyed by game id, round id and deal data, the same values
                    // loadSavedContext receives in startGameView, so a later start of this round
                    // restores it.
                    TaskExecutor.execute(new PersistenceTasks.SaveBattleContextTask(
                            getGameScreen().getSolitaireGameCtrl().getSavedContext(),
                            currentGame.gameId, game.roundId,
                            game.dealData, game.gameType),
                            (AbstractSolitaireActivity) getActivity());
                } else {
                    Log.d(TAG, ">>> DATA ALREADY SENT? DON T SAVE");
                }
            } catch (Exception ignored) {
                // Any exception from the round lookup or task setup is only logged, so pausing
                // continues.
                Log.e(TAG, "Cannot execute save battle game task", ignored);
            }
        }
    }

    /**
     * Without an activity nothing happens, and menuView may stay null; callers such as
     * showBattleMenu check again afterwards.
     */
    private void ensureMenuView() {
        if (getActivity() == null) {
            return;
        }
        if (menuView == null) {
            menuView = new BattleMenuPresenter(BattleFragment.this);
        }
        // A stored login moves the initial page 0 to page 1 before drawing.
        if (currentPage == 0 && ((AbstractSolitaireActivity) getActivity()).getStringPref("lastLoginKey", null) != null) {
            currentPage = 1;
        }
        menuView.refreshScreen();
    }

    /**
     * Returns true when the press was handled here and false when it was not consumed. One history
     * entry is popped on every call, before any branch, even by branches that ignore it. Example:
     * history [1, 3] on page 12 pops 3 and shows page 3.
     */
    protected boolean handleBackPressed() {
        int lastPage = pageHistory.isEmpty() ? -1 : pageHistory.removeLast();
        // Page 0 or no presenter returns false, although one history entry has already been
        // popped.
        if (currentPage != 0 && menuView != null) {
            // Page 1 with empty history returns false; with history left, it falls to the last
            // branch and goes to page 0.
            if (currentPage == 1 && lastPage == -1) {
                // Stay on same page, but leave application
                return false;
            } else if (currentPage == 10) {
                // You must leave this page explicitly
                return false;
            } else if (currentPage == 13) {
                // You must leave this page explicitly
                return false;
            } else if (currentPage == 3) {
                // Advertise logout and return to login
                if (currentOpponent != null) {
                    BattleServerRequests.logout(this, false, false);
                }
                pageHistory.clear();
                currentPage = 1;
                menuView.refreshScreen();
            } else if (currentPage == 5) {
                // Get back to parent page
                currentPage = 4;
                menuView.refreshScreen();
            } else if (currentPage == 12) {
                // Get back to previous page
                currentPage = lastPage;
                menuView.refreshScreen();
            } else if (currentPage == 4) {
                // Get back to parent page
                currentPage = 3;
                menuView.refreshScreen();
            } else if (currentPage == 8 || currentPage == 9) {
                // Go back to last page
                if (lastPage != -1) {
                    currentPage = lastPage;
                } else {
                    currentPage = 3;
                }
                menuView.refreshScreen();
            } else if (currentPage == 7) {
                // Get back to last page
                pendingAccount = null;
                if (lastPage != -1) {
                    currentPage = lastPage;
                } else {
                    currentPage = 3;
                }
                menuView.refreshScreen();
            } else if (currentPage == 6) {
                // Get back to opponent selection
                currentGame = null;
                menuView.showMainMenu(false);
            } else if (currentPage >= 20) {
                if (currentGame != null) {
                    // With no GameScreen this short-circuits, skipping both the save and the
                    // give-up dialog.
                    if (getGameScreen() == null || getGameScreen().getSolitaireGameCtrl().getGameContext().dataSent) {
                        Log.d(TAG, ">>> DATA ALREADY SENT DON T SAVE");
                    } else {
                        try {
                            BattleRound game = currentGame.findRound(
                                    getGameScreen().getSolitaireGameCtrl().getBattleRoundId());
                            TaskExecutor.execute(new PersistenceTasks.SaveBattleContextTask(
                                    getGameScreen().getSolitaireGameCtrl().getSavedContext(),
                                    getGameScreen().getSolitaireGameCtrl().getBattleGameId(),
                                    game.roundId, game.dealData, game.gameType),
                                    (AbstractSolitaireActivity) getActivity());
                        } catch (Exception ignored) {
                            Log.e(TAG, "Cannot execute battle save game task", ignored);
                        }

                        // We are playing, so stay in game view
                        if (getGameScreen().isStarted() &&
                                !getGameScreen().getSolitaireGameCtrl().getGameContext().isFinished()) {
                            getGameScreen().showGiveUpDialog();
                            return true;
                        }
                    }

                    // We are finished, so go back to last page
                    if (currentOpponent == null) {
                        currentPage = 1;
                        pageHistory.clear();
                    } else {
                        currentPage = 6;
                    }
                    // The presenter may be gone after onDestroyView, so it is rebuilt here instead
                    // of refreshed.
                    if (menuView == null) {
                        ensureMenuView();
                    } else {
                        menuView.refreshScreen();
                    }
                }
            } else {
                // Any other page returns to page 0 with history cleared.
                pageHistory.clear();
                currentPage = 0;
                menuView.refreshScreen();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called from the server to update current battle information
     *
     * @param battleUpdateInfo  Information to update
     * @param battleUpdateCards List of card to add to the list
     * @param registeredFriends List of registered friends
     * @param friendRequests    List of friend requests
     */
    public void applyBattleData(JSONObject battleUpdateInfo, JSONArray battleUpdateCards,
                                JSONArray registeredFriends, JSONArray friendRequests) {
        // The info object is always synced. A null array leaves the matching previous list in
        // place instead of clearing it.
        battleState.syncFromJson(battleUpdateInfo);
        if (battleUpdateCards != null) {
            battleState.setNotices(battleUpdateCards);
        }
        if (registeredFriends != null) {
            battleState.setFriends(registeredFriends);
        }
        if (friendRequests != null) {
            battleState.setPendingEntries(friendRequests);
        }
    }

    /**
     * Called from the server to update current battle information
     *
     * @param battleUpdateInfo Information to update
     */
    public void applyBattleCards(JSONArray battleUpdateInfo) {
        if (battleUpdateInfo != null) {
            battleState.setNotices(battleUpdateInfo);
        }
    }

    /**
     * Show current battle for given opponent and summary
     *
     * @param battle   Battle to display
     * @param doNotify Call the server
     */
    public void showBattle(BattleGame battle, boolean doNotify) {
        // showBattle also returns early if the lobby is null.
        if (battleState == null) {
            // Battle may have been removed
            return;
        }
        // Assigned before the null check, so passing null also clears the current battle and shows
        // error -20003.
        currentGame = battle;
        if (currentGame == null) {
            menuView.showError(-20003);
        } else {
            // setPageState pushes the previous page, so back from the battle pop can return to it.
            setPageState(6);
            menuView.refreshScreen();

            // Get opponent state for non expired game
            notifyBattleOpponent(battle, doNotify);
        }
    }

    /**
     * Notify the opponent state for given battle game
     *
     * @param battle Battle to display
     */
    private void notifyBattleOpponent(BattleGame battle, boolean doNotify) {
        // needNotify is false only for a finished battle with at least 4 rounds. Example: finished
        // with 3 rounds, so it notifies; finished with 4, so it does not. The last argument asks
        // for an update of an unfinished battle.
        boolean needNotify = (!battle.isFinished() || battle.getRoundCount() < 4);
        if (needNotify && (doNotify || !isGameExpired(currentGame))) {
            BattleServerRequests.listGameRounds(this, currentGame.gameId, !currentGame.isFinished());
        }
    }

    public BattleGame getCurrentGame() {
        return currentGame;
    }

    public boolean isBattleAvailable() {
        // True when no battle message is pending and the lobby was synced within 240000 ms, which
        // is four minutes.
        return !newBattleReceived && (battleState.getMillisSinceSync() < 240000L);
    }

    private static boolean isGameExpired(BattleGame game) {
        // True only when the game is not the one named by pendingBattleMessage and was synced less
        // than 240000 ms ago; notifyBattleOpponent then skips the server unless doNotify is set.
        return (!game.gameId.equals(BattleFragment.pendingBattleMessage)) &&
                (game.getMillisSinceSync() < 240000L);
    }

    public boolean hasTimeLeft() {
        // True when the lobby's scores were synced within the last 240000 ms.
        return (battleState.getMillisSinceScoresSync() < 240000L);
    }

    public BattleLobby getBattleState() {
        return battleState;
    }

    public String getPendingAccount() {
        return pendingAccount;
    }

    public void setPendingAccount(String pendingAccount) {
        this.pendingAccount = pendingAccount;
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, ">>> STOP FRAGMENT!!! ");
        if (menuView != null) {
            // Dismiss all progress dialogs
            menuView.dismissDialog();
        }
        // Only game pages stop the game; menu pages just lose their dialogs.
        if (currentPage >= 20 && getGameScreen() != null) {
            getGameScreen().stopGame();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears per-session values, logs out when an opponent is set, and empties the lobby.
        // menuView is nulled last, so later callbacks become no-ops.
        pendingAccount = null;
        sendingFor = null;
        if (menuView != null) {
            menuView.release();
        }
        if (currentOpponent != null) {
            BattleServerRequests.logout(this, false, false);
        }

        if (battleState != null) {
            battleState.reset();
        }
        currentGame = null;
        menuView = null;
    }

    public void showProgress(int message, Object... vargs) {
        if (menuView != null) {
            menuView.showProgress(message, vargs);
        }
    }

    public void onAccountCreated(int result) {
        if (menuView != null) {
            menuView.onAccountCreated(result);
        }
    }

    public void onLoginResult(int result) {
        if (menuView != null) {
            menuView.onLoginResult(result);
        }
    }

    /**
     * Empties the lobby in place and drops pending account and send state. Only with updateScreen
     * and a presenter does it move to page 0, which leaves history as it was.
     */
    public void clearBattle(boolean updateScreen) {
        if (battleState != null) {
            battleState.reset();
        }
        sendingFor = null;
        pendingAccount = null;

        if (updateScreen && menuView != null) {
            setPageState(0);
            menuView.refreshScreen();
        }
    }

    /**
     * The account view stops refreshing on both outcomes; it is reloaded only when result is 0.
     */
    public void onGameCreated(int result) {
        if (menuView != null) {
            menuView.hideProgress();
            MultiAccountView.find(menuView.getActivity()).stopRefreshing();
            if (result != 0) {
                menuView.showError(result);
            } else {
                MultiAccountView.find(menuView.getActivity()).refresh(menuView);
            }
        }
    }

    public void onOpponentFound(int result, String opponent) {
        if (menuView != null) {
            menuView.onOpponentFound(result, opponent);
        }
    }

    public void applyChallengeEntries(JSONArray challengeEntries) {
        if (battleState != null) {
            battleState.setChallengeEntries(challengeEntries);
        }
    }

    public void onRoundsResult(int result) {
        if (menuView != null) {
            menuView.onDetailResult(result);
        }
    }

    public void onOpponentSearchResult(int result) {
        if (menuView != null) {
            menuView.onOpponentSearchResult(result);
        }
    }

    public void updateBattle(String gameId, JSONObject battleInfo, JSONArray battleScores,
                             JSONArray scoreList) throws JSONException {
        // A JSONException from updateGame propagates to the caller; the notice list is replaced
        // only when scoreList is non-null.
        if (battleState != null) {
            battleState.updateGame(gameId, battleInfo, battleScores);
            if (scoreList != null) {
                battleState.setNotices(scoreList);
            }
        }
    }

    public String getSendingFor() {
        return sendingFor;
    }

    /**
     * When nothing can be sent (no context, no battle, or data already sent), sendingFor is
     * cleared so a later finishCurrentRound can try again.
     */
    private void finishRound(SolitaireGameCtrl gameCtrl, BattleGame battle, boolean doSync) {
        SolitaireGameContext context = gameCtrl.getGameContext();
        if (context == null || battle == null || context.dataSent) {
            sendingFor = null;
            return;
        }

        // The bonus is the move count, or the best sequence for TriPeaks. Example: a TriPeaks
        // round with 42 moves and best sequence 9 sends 9.
        int bonus = context.getNumMoves();
        if (context instanceof TriPeaksGameContext) {
            bonus = ((TriPeaksGameContext) context).getBestSequence();
        }
        BattleServerRequests.finishGameRound(this,
                gameCtrl.getBattleGameId(), gameCtrl.getBattleRoundId(),
                context.getTotalScore(), context.getGameDuration(), bonus,
                context.getStars(), context.getNumUndos(), context.getNumRetries(),
                doSync, false);
    }

    /**
     * Handles a round result. sendingFor is cleared when it matches gameId. On result 0, the
     * context is marked as sent and the round's stored state is deleted.
     */
    public void deleteBattleGame(String gameId, int result, boolean refreshFromServer) {
        if (gameId != null && gameId.equals(sendingFor)) {
            sendingFor = null;
        }
        if (currentGame != null && result == 0) {
            if (getGameScreen() != null && getGameScreen().getSolitaireGameCtrl().getGameContext() != null) {
                // With dataSent true, onPause and back no longer save this round's state.
                getGameScreen().getSolitaireGameCtrl().getGameContext().dataSent = true;
            }

            try {
                // The round is looked up with the gameId argument and deleted under the battle's
                // gameId.
                BattleRound game = currentGame.findRound(gameId);
                TaskExecutor.execute(new PersistenceTasks.DeleteBattleContextTask(
                        currentGame.gameId, game.roundId, game.dealData), (AbstractSolitaireActivity) getActivity());
            } catch (Exception ignored) {
                Log.e(TAG, "Cannot execute delete battle game task", ignored);
            }
        }
        // Redraws whatever page is showing: an error, the detail panel on page 6, or the account
        // list on page 3 when refreshFromServer is true.
        if (menuView != null) {
            menuView.hideProgress();
            if (menuView.getBattle() != null) {
                if (result != 0) {
                    menuView.showError(result);
                } else if (menuView.getBattle().currentPage == 6 && menuView.getBattle().currentGame != null
                        && MultiGameDetailPanel.find(menuView.getActivity()) != null) {
                    MultiGameDetailPanel.find(menuView.getActivity())
                            .updateGameDetails(menuView, menuView.getBattle().currentGame);
                } else if (refreshFromServer && menuView.getBattle().currentPage == 3) {
                    MultiAccountView.find(menuView.getActivity()).refresh(menuView);
                }
            }
        }
        // Runs on every outcome, so the game screen redraws its battle state even after an error.
        if (getGameScreen() != null) {
            getGameScreen().refreshBattleState();
        }
    }

    public void onBattleMessageRemoved(String gameId) {
        try {
            // Removes all stored battle state for the game id, unlike DeleteBattleContextTask,
            // which removes one round.
            TaskExecutor.execute(new PersistenceTasks.DeleteBattleSaveTask(gameId),
                    (AbstractSolitaireActivity) getActivity());
        } catch (Exception ignored) {
            Log.e(TAG, "Cannot execute delete full battle game task", ignored);
        }
    }

    public void showBattleMenu() {
        if (menuView == null) {
            ensureMenuView();
        }
        // Checked again because ensureMenuView leaves it null when there is no activity.
        if (menuView != null) {
            setPageState(6);
            menuView.refreshScreen();
        }
    }

    /**
     * Restores the last round from storage and submits its result, with doSync set to whether that
     * round was won. startGameView builds its own controller for the screen; the result sent comes
     * from the controller built here, which keeps the saved retry count.
     */
    public void finishSavedRound(BattleGame game) {
        if (game != null) {
            BattleRound lastRound = game.getLastRound();
            SolitaireSavedContext savedContext = BattleContextUtils.loadSavedContext(
                    (AbstractSolitaireActivity) getActivity(), game.gameId, lastRound.roundId, lastRound.dealData);
            SolitaireGameRules rules = lastRound.toGameRules();
            SolitaireGameCtrl gameCtrl = createController(savedContext, rules, lastRound.toCardPackage(rules),
                    game.gameId, lastRound.roundId, savedContext == null ? 0 : savedContext.numRetry);
            startGameView(rules, lastRound.toCardPackage(rules), game, lastRound);
            finishRound(gameCtrl, game, gameCtrl.getGameContext().isWon());
        }
    }

    public void notifyBattleSaved(BattleGame fromState) {
        // Adds the opponent as a friend only when the battle names one that the lobby does not
        // already list.
        if (fromState != null && fromState.getOpponentId() != null && !battleState.isFriend(fromState.getOpponentId())) {
            BattleServerRequests.addFriend(this, fromState.getOpponentId());
        }
    }

    public void showBattleToast(int value) {
        if (menuView != null) {
            menuView.showBattleToast(value);
        }
    }

    public void setBattleMenuCode(int menuCode) {
        if (menuView != null) {
            menuView.onFriendAdded(menuCode);
        }
    }

    /**
     * Stops the profile refresh on any result; details are filled in only on success while page 12
     * is showing.
     */
    public void onPlayerDetail(int result, String playerId) {
        if (menuView != null) {
            menuView.hideProgress();
            MultiPlayerDetailView profileView = MultiPlayerDetailView.find(menuView.getActivity());
            if (profileView != null) {
                profileView.stopRefreshing();
            }
            if (result != 0) {
                menuView.showError(result);
            } else if (profileView != null && menuView.getBattle().currentPage == 12) {
                profileView.showPlayerDetails(menuView, menuView.getBattle().battleState.findProfile(playerId));
            }
        }
    }

    public void onResendResult(int result) {
        if (menuView != null) {
            menuView.hideProgress();
            if (result != 0) {
                menuView.showError(result);
            } else {
                Toast toast = Toast.makeText(menuView.getActivity(), R.string.reSendGameNotification, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    public void notifyBattleReady() {
        // Shows the detail only when the current battle is not waiting for this player.
        if (menuView != null && currentGame != null && !currentGame.isWaitingForMe()) {
            // Make sure game can be accessed
            menuView.showGameDetail(currentGame);
        }
    }

    /**
     * On success the blocked list is redrawn only while page 8 is showing.
     */
    public void onBlockedListResult(int result) {
        if (menuView != null) {
            menuView.hideProgress();
            if (result != 0) {
                menuView.showError(result);
            } else if (menuView.getBattle().currentPage == 8) {
                MultiBlockedListView.find(menuView.getActivity()).refreshBlockedList(menuView);
            }
        }
    }

    /**
     * On success the leaderboard is filled from the lobby's best scores only while page 9 is
     * showing.
     */
    public void onLeaderboardResult(int result) {
        if (menuView != null) {
            menuView.hideProgress();
            if (result != 0) {
                menuView.showError(result);
            } else if (menuView.getBattle().currentPage == 9) {
                MultiLeaderboardView.findIn(menuView.getActivity())
                        .populate(menuView, menuView.getBattle().battleState.getBestScores());
            }
        }
    }

    public void showErrorToast(int result) {
        if (menuView != null) {
            // A zero result shows nothing; other codes are turned into text by getErrorMessage.
            if (result != 0) {
                Toast toast = Toast.makeText(menuView.getActivity(),
                        BattleServerRequests.getErrorMessage(menuView.getActivity(), result), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    public void startBattle(BattleGame game) {
        if (game == null) {
            return;
        }
        BattleRound lastRound = game.getLastRound();
        // A missing last round, or one whose finished count is 3 or more, shows error -20009 and
        // changes no page.
        if (lastRound == null || lastRound.finished >= 3) {
            menuView.showError(-20009);
            return;
        }

        // Show battle game screen
        setPageState(20);

        SolitaireGameRules rules = lastRound.toGameRules();
        SolitaireCardPackage cards = lastRound.toCardPackage(rules);
        startGameView(rules, cards, game, lastRound);

        // The server is told about the round only after the game view is built.
        BattleServerRequests.updateRoundState(this, lastRound.roundId);
    }

    public void restartBattleGame() {
        // Clearing the opponent means later back or destroy handling makes no logout call. The
        // screen is refreshed before the lobby is reset.
        currentOpponent = null;
        setPageState(1);

        // Display battle menu screen
        menuView.refreshScreen();

        // Reset battle state
        battleState.reset();
    }

    /**
     * Builds a controller from any saved state, binds a new GameScreen, and starts the round fresh
     * or resumes it.
     */
    private void startGameView(SolitaireGameRules gameRules, SolitaireCardPackage cardPackage,
                               BattleGame game, BattleRound round) {
        AbstractSolitaireActivity solActivity = (AbstractSolitaireActivity) getActivity();

        SolitaireSavedContext savedContext = BattleContextUtils.loadSavedContext(solActivity,
                game.gameId, round.roundId, round.dealData);

        // Retry count 0 here is used only when nothing is saved; createController otherwise takes
        // the count from the saved state.
        SolitaireGameCtrl gameCtrl = createController(savedContext, gameRules,
                cardPackage, game.gameId, round.roundId, 0);

        GameScreen gameScreen = SolitaireActivity.createGameView(this, gameCtrl);

        // Bind game screen with view screen
        setView(solActivity, gameScreen);

        // Gaps forces landscape before the layout is set.
        if (gameRules.isGaps()) {
            // Start in landscape mode
            solActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        showLayout(solActivity, gameScreen.getLayoutId(), false);

        if (savedContext == null) {
            // New game
            getGameScreen().startGame();
        } else {
            // Restored game
            getGameScreen().resumeGame();
        }
    }

    /**
     * Checks run in order and the first matching rule wins; rules matching none use the plain
     * SolitaireGameCtrl.
     */
    private static SolitaireGameCtrl createController(SolitaireSavedContext status,
                                                     SolitaireGameRules rules, SolitaireCardPackage cards, String battleId,
                                                     String battleRoundId, int numRetry) {
        SolitaireGameCtrl solitaireGameCtrl;
        if (rules.isSpider()) {
            solitaireGameCtrl = new SpiderSolitaireGameCtrl();
        } else if (rules.isFreeCell()) {
            solitaireGameCtrl = new FreeCellGameCtrl();
        } else if (rules.isPyramid()) {
            solitaireGameCtrl = new PyramidGameCtrl();
        } else if (rules.isTriPeaks()) {
            solitaireGameCtrl = new TriPeaksGameCtrl();
        } else if (rules.isCanfield()) {
            solitaireGameCtrl = new CanFieldGameCtrl();
        } else if (rules.isKings()) {
            solitaireGameCtrl = new KingSolitaireGameCtrl();
        } else if (rules.isGaps()) {
            solitaireGameCtrl = new GapsGameCtrl();
        } else {
            solitaireGameCtrl = new SolitaireGameCtrl();
        }
        try {
            if (status == null) {
                solitaireGameCtrl.startBattle(battleId, battleRoundId, rules, cards, null, numRetry);
            } else {
                solitaireGameCtrl.startBattle(battleId, battleRoundId, rules, cards, status, status.numRetry);
            }
        } catch (Exception ignored) {
            // If restoring saved state throws, the round starts fresh with no state and zero
            // retries. If a fresh start throws, the error is only logged and the controller is
            // still returned.
            Log.e(TAG, "Cannot start game : ", ignored);

            // Start a new game if previous start restoration failed
            if (status != null) {
                solitaireGameCtrl.startBattle(battleId, battleRoundId, rules, cards, null, 0);
            }
        }
        return solitaireGameCtrl;
    }

    private static void showLayout(AbstractSolitaireActivity solActivity, int layoutId, boolean refresh) {
        // Content is set only when CarpetView is missing or refresh is true. The orientation
        // preference is applied before the new layout is inflated.
        if (solActivity.findViewById(R.id.CarpetView) == null || refresh) {
            // Apply orientation preference
            solActivity.applyOrientationPreference();

            // Bind to new layout
            solActivity.setContentView(layoutId);
            solActivity.getWindow().setBackgroundDrawable(null);
        }
    }

    public void onBattleMenuNotice(int result) {
        if (menuView != null) {
            menuView.onStateChanged(result);
        }
    }

    /**
     * Asks the server again for the data of the current page; other pages do nothing.
     */
    public void resumeBattleGame() {
        if (currentPage == 3) {
            BattleServerRequests.listGames(this);
        } else if (currentPage == 6 && currentGame != null) {
            BattleServerRequests.listGameRounds(this, currentGame.gameId, false);
        } else if (currentPage == 9) {
            // Leaderboard size comes from the battleTopScoreNum preference, with a default of 10.
            int scoreLimit = ((AbstractSolitaireActivity) getActivity()).getIntPrefWithDefault(
                    "battleTopScoreNum", 10);
            BattleServerRequests.getLeaderboard(this, scoreLimit);
        }
    }

    public void finishBattleGame() {
        SolitaireGameCtrl gameCtrl = getGameScreen() == null ? null : getGameScreen().getSolitaireGameCtrl();
        // Needs both a controller and a current battle; it resets the context and redraws without
        // a full refresh.
        if (gameCtrl != null && currentGame != null) {
            gameCtrl.resetContext();
            getGameScreen().refreshScreen(false);
        }
    }

    public void finishCurrentRound(boolean doSync) {
        // Duplicate guard: the first call for a round sets sendingFor to its id before sending. A
        // second call for the same round does nothing until deleteBattleGame, finishRound or
        // clearBattle clears sendingFor.
        if (getGameScreen() != null && currentGame != null &&
                !getGameScreen().getSolitaireGameCtrl().getBattleRoundId().equals(sendingFor)) {
            Log.d(TAG, ">>> FINISH CURRENT ROUND (currently sending for : "
                    + sendingFor + " this : " + getGameScreen().getSolitaireGameCtrl().getBattleRoundId());
            sendingFor = getGameScreen().getSolitaireGameCtrl().getBattleRoundId();
            finishRound(getGameScreen().getSolitaireGameCtrl(), currentGame, doSync);
        }
    }

    public void restartRound() {
        SolitaireGameCtrl gameCtrl = getGameScreen() == null ? null : getGameScreen().getSolitaireGameCtrl();
        if (gameCtrl != null && currentGame != null) {
            AbstractSolitaireActivity solActivity = (AbstractSolitaireActivity) getActivity();
            // Restarts with the same rules and cards, then binds a new GameScreen. refresh true
            // forces the layout to be inflated again even when CarpetView exists.
            gameCtrl.restart(gameCtrl.getGameRules(), gameCtrl.getCardPackage());
            GameScreen gameScreen = SolitaireActivity.createGameView(this, gameCtrl);
            setView(solActivity, gameScreen);
            showLayout(solActivity, gameScreen.getLayoutId(), true);
            getGameScreen().startGame();
        }
    }

    public void onBattleMessage(String battleId) {
        System.out.println(">>> BattleMessage Received !! " + battleId);

        // Both static flags are set before any refresh, so isBattleAvailable turns false at once.
        newBattleReceived = true;
        pendingBattleMessage = battleId;

        // Refresh on server response
        if (currentPage == 3) {
            // Battle message received
            BattleServerRequests.listGames(this);
        } else if (currentPage == 6 && currentGame != null && !currentGame.isFinished()) {
            // Lists rounds for the id from the message, which may differ from currentGame's id.
            BattleServerRequests.listGameRounds(this, battleId, false, false);
        } else {
            Toast.makeText(getActivity(), R.string.newGameNotification, Toast.LENGTH_SHORT).show();
        }
    }

    public static void clearBattleMessage() {
        newBattleReceived = false;
    }

    public static void clearBattleMessageFor(String battleId) {
        // Clears the pending id only when it belongs to the given battle; newBattleReceived is
        // left unchanged.
        if (pendingBattleMessage != null && pendingBattleMessage.equals(battleId)) {
            pendingBattleMessage = null;
        }
    }

    public void refreshMenuView() {
        if (menuView != null) {
            menuView.showHelp();
        }
    }

    public void showAccountDetails() {
        if (menuView != null) {
            // Passes the lobby's player id and login to the presenter's detail handler.
            menuView.onPlayerDetail(getBattleCode(), getBattleId());
        }
    }

    public String getBattleCode() {
        if (battleState == null) {
            return null;
        } else {
            return battleState.getPlayerId();
        }
    }

    public void onMenuEvent(int menuCode) {
        if (menuView != null) {
            // Forwards the code to the presenter's onAccountDeleted handler; nothing happens
            // without a presenter.
            menuView.onAccountDeleted(menuCode);
        }
    }

    public void showAccountCreatedMessage() {
        if (menuView != null) {
            menuView.onAccountCreatedMessage();
        }
    }

    public void onPasswordChanged(int menuCode) {
        if (menuView != null) {
            menuView.onPasswordChanged(menuCode);
        }
    }

    public void openBlockedList() {
        if (menuView != null) {
            // setPageState pushes the current page, so back from page 8 can return to it.
            setPageState(8);
            menuView.refreshScreen();
        }
    }

    public void showMenuMessage(int actionCode, String actionValue) {
        if (menuView != null) {
            // Forwards both values to the presenter's onForgottenPasswordResult; nothing happens
            // without a presenter.
            menuView.onForgottenPasswordResult(actionCode, actionValue);
        }
    }
}
