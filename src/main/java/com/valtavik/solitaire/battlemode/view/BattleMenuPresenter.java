/*
 * Drives the battle-mode menu UI by turning the fragment's integer page state into one of the
 * Multi* screens inside the multi layout, and by starting server requests through
 * BattleServerRequests. Each request has an on* callback that hides the progress dialog, resets
 * the idle flag, and then either shows the error or moves to another page state. Every page change
 * is battle.setPageState followed by refreshScreen. The presenter keeps one modal dialog reference
 * and one progress dialog, and release() drops both along with the fragment, after which
 * getActivity() returns null. It also builds game-type labels and shows or hides the ad banner.
 */
package com.valtavik.solitaire.battlemode.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;
import com.valtavik.solitaire.battlemode.BattleServerRequests;
import com.valtavik.solitaire.battlemode.SolitaireBattleActivity;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattleLobby;
import com.valtavik.solitaire.battlemode.model.BattleNotification;
import com.valtavik.solitaire.battlemode.model.BattlePlayerStats;
import com.valtavik.solitaire.battlemode.model.BattleRound;
import com.valtavik.solitaire.model.SolitaireGameRules;

/**
 * Presenter shared by the Multi* screens, dialogs and BattleServerRequests callbacks. All screen
 * state lives in the BattleFragment; this class only reads and writes its page state and lobby.
 */
public final class BattleMenuPresenter {
    /**
     * Source of page state, lobby and activity. Becomes null after release(), which makes
     * getActivity() and findView() return null.
     */
    private BattleFragment battle;
    /**
     * Current modal dialog. Each show* method calls dismissDialog() before assigning a new one, so
     * normally one is visible at a time.
     */
    private Dialog dialog;
    /**
     * Non-null exactly while a progress dialog is on screen. showProgress ignores new calls until
     * hideProgress clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Every screen that showScreen walks on each refresh; each id must resolve to a view
     * implementing BattleViewListener in the multi layout.
     */
    private static int[] viewIds = new int[]{
            MultiNewAccountView.VIEW_ID, MultiLoginView.VIEW_ID, MultiAccountView.VIEW_ID, MultiNewGameView.VIEW_ID,
            MultiNewGameView.VIEW_ID, MultiFindOpponentView.VIEW_ID,
            MultiGameDetailPanel.VIEW_ID,
            MultiNewGameChoiceView.VIEW_ID,
            MultiInitView.VIEW_ID,
            MultiBlockedListView.VIEW_ID,
            MultiChangePasswordView.VIEW_ID,
            MultiForgottenPwdView.VIEW_ID,
            MultiPlayerDetailView.VIEW_ID,
            MultiDeleteAccountView.VIEW_ID,
            MultiLeaderboardView.VIEW_ID};
    /**
     * False from the moment an account, login, password or delete request is sent until its result
     * callback sets it back to true.
     */
    private boolean idle = true;

    public BattleMenuPresenter(BattleFragment battleFragment) {
        this.battle = battleFragment;
    }

    public final BattleFragment getBattle() {
        return this.battle;
    }

    /**
     * Order matters: the dialogs are dismissed while the fragment, and therefore the activity, is
     * still reachable, and only then is the reference cleared.
     */
    public final void release() {
        hideProgress();
        dismissDialog();
        this.battle = null;
    }

    /**
     * Rebuilds the menu for the current page state. It does nothing when no activity is attached.
     */
    public final void refreshScreen() {
        Activity activity = getActivity();
        if (activity != null) {
            // The progress dialog is hidden even when the page state is not a menu screen and the
            // method returns early.
            hideProgress();
            BattleFragment fragment = this.battle;
            int currentView = fragment.getPageState();
            // Page states from 20 on are not menu screens
            if (currentView >= 20) {
                return;
            }
            CompatUtils.setStatusBarColor(activity.getWindow(),
                    CompatUtils.getColor(activity, R.color.BattleStatusBarColor));
            // The multi layout is inflated only when the container is not yet in the activity; the
            // ads are moved into it just once, right after inflation.
            if (activity.findViewById(R.id.MultiContainer) == null) {
                activity.setContentView(R.layout.multi);
                AdsManager.moveAdsActivity(activity);
            }
            // All four toolbar icons are hidden first, so each page state below only turns on the
            // icons it needs. A state with no branch here, such as 14, leaves them all hidden and
            // switches no screen.
            findView(R.id.menu_refresh_icon).setVisibility(View.GONE);
            findView(R.id.menu_podium_icon).setVisibility(View.GONE);
            findView(R.id.menu_stats_icon).setVisibility(View.GONE);
            findView(R.id.menu_renotif_icon).setVisibility(View.GONE);
            // Page state to screen mapping, for example state 3 shows the account view with the
            // refresh, podium and stats icons, and state 9 shows the leaderboard with only the
            // refresh icon.
            if (currentView == 0) {
                showScreen(MultiInitView.VIEW_ID);
            } else if (currentView == 2) {
                showScreen(MultiNewAccountView.VIEW_ID);
            } else if (currentView == 1) {
                showScreen(MultiLoginView.VIEW_ID);
            } else if (currentView == 3) {
                // This is the activity's own dismissDialog, not this presenter's, so any dialog
                // held in the dialog field stays up.
                getActivity().dismissDialog();
                findView(R.id.menu_refresh_icon).setVisibility(View.VISIBLE);
                findView(R.id.menu_podium_icon).setVisibility(View.VISIBLE);
                findView(R.id.menu_stats_icon).setVisibility(View.VISIBLE);
                showScreen(MultiAccountView.VIEW_ID);
            } else if (currentView == 4) {
                showScreen(MultiNewGameView.VIEW_ID);
            } else if (currentView == 5) {
                showScreen(MultiFindOpponentView.VIEW_ID);
            } else if (currentView == 7) {
                showScreen(MultiNewGameChoiceView.VIEW_ID);
            } else if (currentView == 8) {
                showScreen(MultiBlockedListView.VIEW_ID);
            } else if (currentView == 9) {
                findView(R.id.menu_refresh_icon).setVisibility(View.VISIBLE);
                showScreen(MultiLeaderboardView.VIEW_ID);
            } else if (currentView == 10) {
                showScreen(MultiChangePasswordView.VIEW_ID);
            } else if (currentView == 11) {
                showScreen(MultiForgottenPwdView.VIEW_ID);
            } else if (currentView == 12) {
                showScreen(MultiPlayerDetailView.VIEW_ID);
            } else if (currentView == 13) {
                showScreen(MultiDeleteAccountView.VIEW_ID);
            } else if (currentView == 6) {
                getActivity().dismissDialog();
                findView(R.id.menu_refresh_icon).setVisibility(View.VISIBLE);
                // Uses INVISIBLE rather than GONE when the game is not active, so the icon keeps
                // its place in the toolbar.
                findView(R.id.menu_renotif_icon).setVisibility(
                        MultiGameDetailPanel.isActiveGame(battle.getCurrentGame()) ? View.VISIBLE : View.INVISIBLE);
                showScreen(MultiGameDetailPanel.VIEW_ID);
            }
        }
    }

    /**
     * Calls refresh() on every listed screen except the target, then attaches this presenter to
     * the target so it can bind itself. A view missing from the layout would throw on the cast or
     * the call.
     */
    private void showScreen(int id) {
        for (int targetViewId : viewIds) {
            BattleViewListener view = ((BattleViewListener) findView(targetViewId));
            if (targetViewId != id) {
                view.refresh();
            }
        }
        BattleViewListener targetView = ((BattleViewListener) findView(id));
        targetView.attachController(this);
    }

    /**
     * Lets screens see whether a request started here is still waiting for its result callback.
     */
    public final boolean isIdle() {
        return idle;
    }

    public final void showNewAccount() {
        this.battle.setPageState(2);
        refreshScreen();
    }

    public final void showLogin() {
        this.battle.setPageState(1);
        refreshScreen();
    }

    /**
     * Despite the name, starts account creation; the result arrives in onAccountCreated. idle is
     * cleared even when the fragment is gone and nothing is sent.
     */
    public final void sendChallenge(String login, String password, String email) {
        this.idle = false;
        if (this.battle != null) {
            BattleServerRequests.createAccount(this.battle, login, password, email);
        }
    }

    /**
     * Sends a password change; the result arrives in onPasswordChanged.
     */
    public final void sendChallengeAccept(String oldPassword, String newPassword, String passwordBis) {
        this.idle = false;
        if (this.battle != null) {
            BattleServerRequests.changePassword(this.battle, oldPassword, newPassword, passwordBis);
        }
    }

    /**
     * Sends an account deletion; the result arrives in onAccountDeleted.
     */
    public final void sendRequest(String name, String mail) {
        this.idle = false;
        if (this.battle != null) {
            BattleServerRequests.deleteAccount(this.battle, name, mail);
        }
    }

    /**
     * Sends a login; the result arrives in onLoginResult.
     */
    public final void sendRequestAccept(String name, String password) {
        this.idle = false;
        if (this.battle != null) {
            BattleServerRequests.login(this.battle, name, password);
        }
    }

    /**
     * Looks the game up in the lobby. An unknown id shows error -20003; a game whose state is 2
     * opens a GameValidationDialog; any other state opens the battle directly.
     */
    public final void selectOpponent(String gameId) {
        BattleLobby lobby = this.battle.getBattleState();
        BattleGame game = lobby.getGame(gameId);
        if (game == null) {
            showError(-20003);
        } else if (game.state != 2) {
            this.battle.showBattle(game, true);
        } else {
            dismissDialog();
            if (game != null) {
                this.dialog = new GameValidationDialog(this, game);
                this.dialog.show();
            }
        }
    }

    /**
     * The format arguments in session fill the message string resource id. While a progress dialog
     * is already shown, the call is ignored, even if the message differs.
     */
    public final void showProgress(int id, Object... session) {
        if (this.progressDialog != null) {
            return;
        }
        this.progressDialog =
                new ProgressDialog(getActivity(), R.style.MultiProgressDialogTheme);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(CompatUtils.getColor(getActivity(), R.color.transparent)));
        this.progressDialog.setMessage(getActivity().getString(id, session));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // The bar and message views are recolored after show(), once the dialog content exists. If
        // either lookup or cast fails, only a log line is written and the default colors remain.
        try {
            ((ProgressBar) this.progressDialog.findViewById(16908301)).getIndeterminateDrawable()
                    .setColorFilter(CompatUtils.getColor(getActivity(), R.color.MultiRoundTextColor),
                            PorterDuff.Mode.SRC_IN);
            ((TextView) this.progressDialog.findViewById(16908299))
                    .setTextColor(CompatUtils.getColor(getActivity(), R.color.MultiRoundTextColor));
        } catch (Exception e) {
            Log.e("SolMenuView", ">>> Cannot change progress colors");
        }
    }

    public final void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    public final void showGiveUpDialog(BattleGame game) {
        dismissDialog();
        if (game != null) {
            this.dialog = new GiveUpDialog(this, game);
            this.dialog.show();
        }
    }

    /**
     * The field is cleared only when the dialog is showing, so a dialog that was never shown, or
     * was closed by itself, stays referenced until it is replaced.
     */
    public final void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Like the other show* methods, this does nothing but dismiss the current dialog when game is
     * null.
     */
    public final void showCancelGameDialog(BattleGame game) {
        dismissDialog();
        if (game != null) {
            this.dialog = new CancelGameDialog(this, game);
            this.dialog.show();
        }
    }

    public final void showCancelSearchDialog(BattleGame game) {
        dismissDialog();
        if (game != null) {
            this.dialog = new CancelGameSearchDialog(this, game);
            this.dialog.show();
        }
    }

    /**
     * Only acts when a player is logged in. A notice whose id matches the GameEndedDialog already
     * on screen is skipped, so the same notice is not shown twice.
     */
    public final void showIncomingChallenge(BattleLobby lobby, BattleNotification notification) {
        if (notification != null && this.battle.getCurrentOpponent() != null) {
            if ((this.dialog instanceof GameEndedDialog) && notification.id.equals(((GameEndedDialog) this.dialog).getMessage())) {
                return;
            }
            // Any other non-null notice dismisses the current dialog, but only the game-ended type
            // opens a new one.
            dismissDialog();
            if (notification != null && notification.type == BattleNotification.TYPE_GAME_ENDED) {
                BattleGame game = lobby.getGame(notification.targetId);
                if (game != null) {
                    this.dialog = new GameEndedDialog(this.battle, game, notification.id);
                    this.dialog.show();
                    // The message is removed from the fragment once its dialog is shown, so the
                    // same notice is not offered again.
                    this.battle.onBattleMessageRemoved(game.gameId);
                }
            }
        }
    }

    /**
     * Result of the "checksession" request: nothing on success, otherwise the error as in
     * showError.
     */
    public final void showBattleToast(int errorCode) {
        // Zero means success and produces no toast.
        if (errorCode != 0) {
            showError(errorCode);
        }
    }

    /**
     * Reacts only to a session value of 0 while the account screen (page state 3) is visible, by
     * offering the lobby's first notice.
     */
    public final void onStateChanged(int session) {
        if (session == 0) {
            if (this.battle.getPageState() == 3) {
                BattleLobby lobby = this.battle.getBattleState();
                BattleNotification notification = lobby.getFirstNotice();
                showIncomingChallenge(this.battle.getBattleState(), notification);
            }
        }
    }

    /**
     * On success, moves to page state 7, the new game choice screen; on failure, the error is
     * shown in the new account view.
     */
    public final void onAccountCreated(int errorCode) {
        hideProgress();
        this.idle = true;
        if (errorCode != 0) {
            MultiNewAccountView.findIn(getActivity()).showError(errorCode);
        } else {
            this.battle.setPageState(7);
            refreshScreen();
        }
    }

    public final void onPasswordChanged(int errorCode) {
        hideProgress();
        this.idle = true;
        if (errorCode != 0) {
            MultiChangePasswordView.find(getActivity()).showError(errorCode);
        } else if (this.battle.getCurrentOpponent() != null) {
            showMainMenu(false);
        } else {
            this.battle.setPageState(1);
            refreshScreen();
        }
    }

    /**
     * On success, shows the main menu without forcing a reload, so games are fetched only if the
     * fragment reports the battle as not available.
     */
    public final void onLoginResult(int errorCode) {
        hideProgress();
        this.idle = true;
        if (errorCode != 0) {
            MultiLoginView.findIn(getActivity()).showError(errorCode);
        } else {
            showMainMenu(false);
        }
    }

    /**
     * An error is written into the forgotten password view's message field. Success opens a mail
     * composer through a chooser, with a subject, a body formatted with the login, and a recipient
     * address.
     */
    public final void onForgottenPasswordResult(int errorCode, String login) {
        hideProgress();
        this.idle = true;
        if (errorCode != 0) {
            MultiForgottenPwdView forgottenPwdView = MultiForgottenPwdView.find(getActivity());
            ((TextView) forgottenPwdView.findViewById(R.id.multiForgottentPwdErrorMessage))
                    .setText(BattleServerRequests.getErrorMessage(forgottenPwdView.getContext(), errorCode));
            forgottenPwdView.findViewById(R.id.multiForgottentPwdErrorMessage).setVisibility(View.VISIBLE);
            return;
        }
        AbstractSolitaireActivity abstractSolitaire = getActivity();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT",
                abstractSolitaire.getText(R.string.mailForgottenPwdTitle));
        intent.putExtra("android.intent.extra.TEXT",
                (CharSequence) abstractSolitaire.getString(R.string.mailForgottenPwd, new Object[]{login}));
        intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@mail.example"});
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        abstractSolitaire.startActivityForResult(Intent.createChooser(intent, abstractSolitaire.getText(R.string.mailForgottenPwdTitle)), 0x30A);
        // Dismisses the activity's dialog after the chooser is launched.
        abstractSolitaire.dismissDialog();
    }

    /**
     * Switches to the account screen (page state 3) first, so the list is shown at once.
     */
    public final void showMainMenu(boolean forceReload) {
        this.battle.setPageState(3);
        this.refreshScreen();
        // The game list is requested only when forced or when the fragment reports no battle data;
        // the stale battle message is cleared before the request.
        if (forceReload || !this.battle.isBattleAvailable()) {
            BattleFragment.clearBattleMessage();
            BattleServerRequests.listGames(this.battle);
        }
    }

    /**
     * Switches to page state 9, which shows MultiLeaderboardView. The leaderboard is fetched only
     * when hasTimeLeft is false.
     */
    public final void onAccountCreatedMessage() {
        // Logs the current opponent and switches to page state 9, which refreshScreen maps to
        // MultiLeaderboardView.
        Log.i("SolMenuView", ">>> Account created ! Session:  " + this.battle.getCurrentOpponent());
        this.battle.setPageState(9);
        this.refreshScreen();
        // resumeBattleGame runs only when the fragment reports no time left.
        if (!this.battle.hasTimeLeft()) {
            this.battle.resumeBattleGame();
        }
    }

    /**
     * Code -20008 is ignored. Every other code shows a centered short toast with the server error
     * text, and two codes also take an extra step.
     */
    public final void showError(int errorCode) {
        if (errorCode == -20008) {
            return;
        }
        Toast toast = Toast.makeText(this.getActivity(), BattleServerRequests.getErrorMessage(this.getActivity(), errorCode), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // -996 replaces the current dialog with a BadVersionDialog; -10005 dismisses the dialog
        // and restarts the battle game.
        if (errorCode == -996) {
            this.dismissDialog();
            this.dialog = new BadVersionDialog(this.battle);
            this.dialog.show();
        } else if (errorCode == -10005) {
            this.dismissDialog();
            this.battle.restartBattleGame();
        }
    }

    /**
     * Null after release() or while the fragment has no activity; the cast requires the host to be
     * a SolitaireBattleActivity.
     */
    public final SolitaireBattleActivity getActivity() {
        if (this.battle != null) {
            return (SolitaireBattleActivity) this.battle.getActivity();
        }
        return null;
    }

    private View findView(int id) {
        Activity activity = this.getActivity();
        if (activity != null) {
            return activity.findViewById(id);
        }
        return null;
    }

    /**
     * The main menu is shown and its refresh spinner stopped whatever the result. Showing the menu
     * first lets the error toast or the battle appear over it.
     */
    public final void onOpponentFound(int errorCode, String gameId) {
        this.hideProgress();
        this.showMainMenu(false);
        MultiAccountView.find(getActivity()).stopRefreshing();
        if (errorCode != 0) {
            this.showError(errorCode);
        } else {
            BattleLobby lobby = this.battle.getBattleState();
            BattleGame game = lobby.getGame(gameId);
            // If the new game is not yet in the lobby, the account view is refreshed instead of
            // opening a battle.
            if (game != null) {
                this.battle.showBattle(game, true);
            } else {
                MultiAccountView.find(getActivity()).refresh(this);
            }
        }
    }

    /**
     * Creates a game of the given type against the opponent stored earlier by onGameSelected, so
     * onGameSelected must run first.
     */
    public final void checkGameRound(int gameType) {
        BattleServerRequests.newGame(this.battle, this.battle.getPendingAccount(), gameType);
    }

    /**
     * Stores the opponent as pending for checkGameRound and moves to page state 7, the new game
     * choice screen.
     */
    public final void onGameSelected(String opponent) {
        battle.setPendingAccount(opponent);
        battle.setPageState(7);
        refreshScreen();
    }

    /**
     * Page state 5 shows MultiFindOpponentView.
     */
    public final void goToLeaderboard() {
        battle.setPageState(5);
        refreshScreen();
    }

    /**
     * Starts a rematch setup with the current game's opponent; does nothing when there is no
     * current game.
     */
    public final void onLastGameSelected() {
        BattleGame current = battle.getCurrentGame();
        if (current != null) {
            onGameSelected(current.getOpponentId());
        }
    }

    /**
     * A successful search refreshes whichever list screen is open: page state 5 refreshes the
     * opponent search list, page state 8 the blocked list's results, and any other state updates
     * nothing.
     */
    public final void onOpponentSearchResult(int errorCode) {
        this.hideProgress();
        if (errorCode != 0) {
            this.showError(errorCode);
        } else if (this.battle.getPageState() == 5) {
            MultiFindOpponentView.find(getActivity()).refreshList(this);
        } else if (this.battle.getPageState() == 8) {
            MultiBlockedListView.find(getActivity()).refreshFoundList(this);
        }
    }

    /**
     * Sends the accept or decline answer for an invite from the given opponent.
     */
    public final void answerInvite(String opponent, boolean accept) {
        BattleServerRequests.answerInvite(this.battle, opponent, accept);
    }

    /**
     * Sends a player search for the login; results come back through onOpponentSearchResult.
     */
    public final void removeOpponent(String login) {
        BattleServerRequests.findPlayer(this.battle, login);
    }

    /**
     * Sends a search cancel for the login.
     */
    public final void onDeclineRequest(String login) {
        BattleServerRequests.cancelSearch(this.battle, login);
    }

    /**
     * The panel's refresh spinner stops on both outcomes; details are redrawn only when the panel
     * is currently visible.
     */
    public final void onDetailResult(int errorCode) {
        hideProgress();
        MultiGameDetailPanel panel = MultiGameDetailPanel.find(getActivity());
        if (panel != null) {
            panel.stopRefreshing();
        }
        if (errorCode != 0) {
            showError(errorCode);
        } else if (panel != null && panel.getVisibility() == View.VISIBLE) {
            panel.updateGameDetails(this, battle.getCurrentGame());
        }
    }

    /**
     * On page state 4 the friend list is reloaded in place. Elsewhere a toast confirms the add,
     * and on page state 6 the detail panel's friend button is updated as well.
     */
    public final void onFriendAdded(int errorCode) {
        hideProgress();
        if (errorCode != 0) {
            showError(errorCode);
        } else if (this.battle.getPageState() == 4) {
            MultiNewGameView.fromActivity(getActivity()).loadFriends(this);
        } else {
            Toast toast = Toast.makeText(getActivity(), R.string.friendAdded, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (this.battle.getPageState() == 6) {
                MultiGameDetailPanel.find(getActivity()).updateFriendButton(this, this.battle.getCurrentGame());
            }
        }
    }

    /**
     * Opens a GameTypeTitleView for the given game type; does nothing once the activity is gone.
     */
    public final void showFriendList(int gameType) {
        this.dismissDialog();
        if (this.getActivity() == null) {
            return;
        }
        this.dialog = new GameTypeTitleView(this, gameType);
        this.dialog.show();
    }

    /**
     * On success, clears the logged-in opponent and goes back to page state 0, the init screen.
     */
    public final void onAccountDeleted(int errorCode) {
        hideProgress();
        idle = true;
        if (errorCode != 0) {
            MultiDeleteAccountView.find(getActivity()).showError(errorCode);
        } else {
            battle.setCurrentOpponent(null);
            battle.setPageState(0);
            refreshScreen();
        }
    }

    /**
     * Opens a GameResultDialog for the round.
     */
    public final void showBlockedDialog(BattleRound round) {
        dismissDialog();
        if (getActivity() == null) {
            return;
        }
        dialog = new GameResultDialog(this, round);
        dialog.show();
    }

    /**
     * On page state 6 the help comes from a local asset folder named by the current language.
     * Otherwise a remote help page is opened, the French one when the language is "fr" and the
     * English one for any other language.
     */
    public final void showHelp() {
        dismissDialog();
        if (this.getActivity() == null) {
            return;
        }
        String language = LocaleHelper.getLanguage();
        String url;
        if (this.battle.getPageState() == 6) {
            url = new StringBuilder(50).append("file:///android_asset/")
                    .append(language).append("/help/battlepoints.html").toString();
        } else {
            url = "fr".equals(language) ?
                    "http://www.help.example/fr/battle.html" :
                    "http://www.help.example/en/battle.html";
        }
        this.dialog = new StringTitleView(this, url);
        this.dialog.show();
    }

    /**
     * Shows the login screen and has it submit right away with its current fields.
     */
    public final void onLoginRequested() {
        this.battle.setPageState(1);
        this.refreshScreen();
        MultiLoginView.findIn(this.getActivity()).attemptLogin(this);
    }

    /**
     * The detail screen is shown before the data is ready. An unknown login gets an empty profile
     * created and a detail request sent, and the view first shows that empty profile.
     */
    public final void onPlayerDetail(String login, String name) {
        this.battle.setPageState(12);
        this.refreshScreen();
        BattlePlayerStats stats = this.battle.getBattleState().findProfile(login);
        if (stats == null) {
            stats = this.battle.getBattleState().createProfile(login, name);
            BattleServerRequests.getPlayerDetail(this.battle, login);
        }
        MultiPlayerDetailView.find(this.getActivity()).showPlayerDetails(this, stats);
    }

    /**
     * Sends a give-up for the game and removes its battle message right away, without waiting for
     * the server reply.
     */
    public final void onGameSelectedEntry(BattleGame game) {
        BattleServerRequests.giveUp(this.battle, game.gameId, game.getOpponentId());
        this.battle.onBattleMessageRemoved(game.gameId);
    }

    /**
     * Games waiting on the local player are skipped; for any other game a ResendNotificationDialog
     * is opened.
     */
    public final void showGameDetail(BattleGame game) {
        if (game.isWaitingForMe()) {
            return;
        }
        dismissDialog();
        if (getActivity() == null) {
            return;
        }
        dialog = new ResendNotificationDialog(this.battle, game);
        dialog.show();
    }

    public final void goToRandomGame() {
        battle.setPageState(4);
        refreshScreen();
    }

    /**
     * Builds a "type + variant" label. The families are checked in order and the first match wins,
     * and within each family one exact game type number picks the variant.
     */
    public static String gameTypeText(Context context, int gameType) {
        // -1 stands for any type and gets the random label instead of a family.
        if (gameType == -1) {
            return context.getText(R.string.randomGameTypes).toString();
        } else {
            CharSequence type;
            CharSequence category;
            // Example: if 7 is a FreeCell type, it gets the two-cell variant, 6 gets three cells,
            // and any other FreeCell type gets four cells.
            if (SolitaireGameRules.isFreeCell(gameType)) {
                type = context.getText(R.string.freecellGameType);
                if (gameType == 7) {
                    category = context.getText(R.string.twoCells);
                } else {
                    if (gameType == 6) {
                        category = context.getText(R.string.threeCells);
                    } else {
                        category = context.getText(R.string.fourCells);
                    }
                }
            } else if (SolitaireGameRules.isSpider(gameType)) {
                type = context.getText(R.string.smallSpiderGameType);
                if (gameType == 2) {
                    category = context.getText(R.string.oneSuit);
                } else {
                    if (gameType == 3) {
                        category = context.getText(R.string.twoSuits);
                    } else {
                        category = context.getText(R.string.fourSuits);
                    }
                }
            } else if (SolitaireGameRules.isPyramid(gameType)) {
                type = context.getText(R.string.pyramidGameType);
                if (gameType == 8) {
                    category = context.getText(R.string.threeCards);
                } else {
                    category = context.getText(R.string.twoCards);
                }
            } else if (SolitaireGameRules.isTriPeaks(gameType)) {
                type = context.getText(R.string.triPeaksGameType);
                if (gameType == 12) {
                    category = context.getText(R.string.tripeaks_classic);
                } else {
                    category = context.getText(R.string.tripeaks_diamond);
                }
            } else if (SolitaireGameRules.isKings(gameType)) {
                type = context.getText(R.string.kingSolitaireGameType);
                if (gameType == 15) {
                    category = context.getText(R.string.threeCards);
                } else {
                    category = context.getText(R.string.oneCard);
                }
            } else if (SolitaireGameRules.isGaps(gameType)) {
                type = context.getText(R.string.gapsSolitaireGameType);
                if (gameType == 17) {
                    category = context.getText(R.string.gapsTwoWays);
                } else {
                    // Gaps types other than 17 get an empty variant, so the format is filled with
                    // an empty second argument.
                    category = "";
                }
            } else if (SolitaireGameRules.isCanfield(gameType)) {
                type = context.getText(R.string.canfieldGameType);
                if (gameType == 11) {
                    category = context.getText(R.string.threeCards);
                } else {
                    category = context.getText(R.string.oneCard);
                }
            } else {
                // A type that matches no family is labelled classic: 1 gets the three-card variant
                // and any other value the one-card variant.
                type = context.getText(R.string.smallClassicGameType);
                if (gameType == 1) {
                    category = context.getText(R.string.threeCards);
                } else {
                    category = context.getText(R.string.oneCard);
                }
            }
            return context.getString(R.string.gametypeText, type, category);
        }
    }

    public final void onCancelInvite(String login) {
        BattleServerRequests.cancelInvite(this.battle, login);
    }

    /**
     * Any failure, including a null activity or a missing container, is logged and reported
     * instead of thrown.
     */
    protected static void hideAd(BattleMenuPresenter ctrl) {
        try {
            ViewGroup adContainer =
                    (ViewGroup) ctrl.getActivity().findViewById(R.id.multiAdContainer);
            adContainer.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("ActionPanel", "Cannot hide multi Ad", e);
            AppUtils.logException(new Exception("Cannot create multi Ad", e));
        }
    }

    /**
     * Hides the container when there are no ads. Otherwise it pins the container to the bottom,
     * centered, at the ad height, then creates and loads the ads in it.
     */
    protected static void showAd(BattleMenuPresenter ctrl) {
        if(ctrl == null) {
            return;
        }
        try {
            Activity activity = ctrl.getActivity();
            ViewGroup adContainer =
                    (ViewGroup) activity.findViewById(R.id.multiAdContainer);
            if (!AdsManager.hasAds()) {
                adContainer.setVisibility(View.GONE);
                return;
            }
            adContainer.setVisibility(View.VISIBLE);
            // The ad height is treated as dp and converted to pixels for the container's layout
            // params.
            int adHeight = ViewUtils.dpToPx(activity, (int) AdsManager.getAdHeight(activity));
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            adContainer.setLayoutParams(params);
            FrameLayout.LayoutParams adsParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            AdsManager.createAds(activity, adContainer, adsParams);
            AdsManager.loadAds(activity);
        } catch (Exception e) {
            Log.e("ActionPanel", "Cannot create multi Ad", e);
            AppUtils.logException(new Exception("Cannot create multi Ad", e));
        }
    }

    protected static void empty() {
    }
}
