/*
 * Shows the detail of the current battle game: both players' names and points, the overall score,
 * four round rows, and action, give-up and friend buttons, inside a swipe-to-refresh container.
 * attachController shows the panel, fills it through updateGameDetails and then wires the buttons
 * and refresh listener; refresh clears them and hides it. updateGameDetails drives updateRound for
 * each of the four rows and updateActionButton, and both read a saved-context status from
 * getTurnStatus. Clicks are routed by view id, or, for round thumbnails and player names, by a
 * string tag of the form "kind:value" that the update methods set and onClick splits on ":".
 */
package com.valtavik.solitaire.battlemode.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleContextUtils;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.battlemode.model.BattleNotification;
import com.valtavik.solitaire.battlemode.model.BattleRound;
import com.valtavik.solitaire.view.IngameScoreView;

import java.lang.ref.WeakReference;

public class MultiGameDetailPanel extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BattleViewListener {
    public static final int VIEW_ID = R.id.multiGameDetailPanel;
    /**
     * Weak so the panel does not keep the presenter alive; onClick and onRefresh do nothing useful
     * once get() returns null.
     */
    private WeakReference<BattleMenuPresenter> presenterRef;


    @TargetApi(21)
    public MultiGameDetailPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MultiGameDetailPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MultiGameDetailPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiGameDetailPanel(Context context) {
        super(context);
    }

    public static final MultiGameDetailPanel find(Activity activity) {
        return (MultiGameDetailPanel) activity.findViewById(VIEW_ID);
    }

    @Override
    public final void attachController(BattleMenuPresenter presenter) {
        presenterRef = new WeakReference<>(presenter);

        setVisibility(View.VISIBLE);
        BattleMenuPresenter.showAd(presenter);
        // Fills the titles, rows and button tags before the listeners below are attached; onClick
        // reads the tags this call sets.
        updateGameDetails(presenter, presenter.getBattle().getCurrentGame());

        findViewById(R.id.multiGameDetailActionButton).setOnClickListener(this);
        findViewById(R.id.multiGameDetailGiveUpButton).setOnClickListener(this);
        findViewById(R.id.multiGameDetailFriendButton).setOnClickListener(this);
        refreshLayout().setOnRefreshListener(this);
    }

    /**
     * True only for a non-null game that is neither finished nor waiting for this player.
     */
    public static boolean isActiveGame(BattleGame game) {
        return game != null && !game.isFinished() && !game.isWaitingForMe();
    }

    /**
     * Null gives an empty string, so setText never receives null.
     */
    private CharSequence truncateName(String fullname) {
        if (fullname == null) {
            return "";
        }
        if (DeviceUtils.isSmallScreen(getContext())) {
            // On small screens, names longer than 18 characters are cut to the first 16 plus the
            // ellipsis string; a 20-character name shows 16 characters and the ellipsis, while an
            // 18-character name is shown whole.
            if (fullname.length() > 18) {
                return fullname.substring(0, 16) + getContext().getString(R.string.elipsis);
            }
        }
        return fullname;
    }

    public final void updateGameDetails(BattleMenuPresenter presenter, BattleGame currentGame) {
        // Stopping the spinner first ends a pull-to-refresh started in onRefresh whenever new
        // details arrive, even when currentGame is null.
        stopRefreshing();
        if (currentGame != null) {
            ViewGroup myTitle = (ViewGroup) findViewById(R.id.multiGameDetailOwnTitle);
            ((TextView) myTitle.findViewById(R.id.multiGameDetailLogin)).setText(truncateName(presenter.getBattle().getBattleId()));
            ((TextView) myTitle.findViewById(R.id.multiGameDetailChallengePoints)).setText(String.format("%d", presenter.getBattle().getBattleNumber()));
            myTitle.findViewById(R.id.multiGameDetailLogin).setOnClickListener(this);
            // onClick splits this tag on ":" and passes parts 1 and 2 to onPlayerDetail; the own
            // title uses getBattleCode and getBattleId, the opponent title below uses
            // getOpponentId and getOpponentLogin.
            myTitle.findViewById(R.id.multiGameDetailLogin).setTag("Player:" + presenter.getBattle().getBattleCode() + ":" + presenter.getBattle().getBattleId());

            ViewGroup opponentTitle = (ViewGroup) findViewById(R.id.multiGameDetailOppTitle);
            ((TextView) opponentTitle.findViewById(R.id.multiGameDetailLogin)).setText(truncateName(currentGame.getOpponentLogin()));
            ((TextView) opponentTitle.findViewById(R.id.multiGameDetailChallengePoints)).setText(String.format("%d", currentGame.getOpponentChallengePoints()));
            opponentTitle.findViewById(R.id.multiGameDetailLogin).setOnClickListener(this);
            opponentTitle.findViewById(R.id.multiGameDetailLogin).setTag("Player:" + currentGame.getOpponentId() + ":" + currentGame.getOpponentLogin());

            // Example: my score 2 and opponent score 1 give the text "2 - 1".
            StringBuilder globaltext = new StringBuilder(10);
            globaltext.append(currentGame.getMyScore());
            globaltext.append(" - ");
            globaltext.append(currentGame.getOpponentScore());
            ((TextView) findViewById(R.id.multiGameDetailGlobalScore)).setText(globaltext);

            // Indexes 0 to 3 are the only ones roundZone maps to a layout, one per round row.
            updateRound(presenter, 0, currentGame);
            updateRound(presenter, 1, currentGame);
            updateRound(presenter, 2, currentGame);
            updateRound(presenter, 3, currentGame);
            // Compared with >=, so FINISHED_STATE and any higher state value hide the give-up
            // button.
            if (currentGame.state >= BattleGame.FINISHED_STATE) {
                findViewById(R.id.multiGameDetailGiveUpButton).setVisibility(View.GONE);
            } else {
                findViewById(R.id.multiGameDetailGiveUpButton).setVisibility(View.VISIBLE);
            }
        }
        // With no game, the action button keeps its previous tag, text and enabled state.
        if (currentGame != null) {
            updateActionButton(presenter, currentGame);
        }
        // Runs even for a null game, which hides the friend button.
        updateFriendButton(presenter, currentGame);

        // With no game, no notice is looked up and showIncomingChallenge receives null.
        BattleNotification notification = currentGame == null ? null : presenter.getBattle().getBattleState().findNotice(currentGame.gameId);
        presenter.showIncomingChallenge(presenter.getBattle().getBattleState(), notification);
    }

    protected final void updateFriendButton(BattleMenuPresenter presenter, BattleGame currentGame) {
        // Shown only when there is a game and isFriend does not report its opponent id; with no
        // game it is hidden.
        if (currentGame != null && !presenter.getBattle().getBattleState().isFriend(currentGame.getOpponentId())) {
            findViewById(R.id.multiGameDetailFriendButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.multiGameDetailFriendButton).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        BattleMenuPresenter presenter = presenterRef.get();
        if (presenter != null) {
            // Clicks arriving while the presenter is busy are dropped.
            if (presenter.isIdle()) {
                int id = v.getId();
                if (id == R.id.multiGameDetailGiveUpButton) {
                    BattleGame currentGame = presenter.getBattle().getCurrentGame();
                    if (currentGame != null) {
                        presenter.showGiveUpDialog(currentGame);
                    }
                } else if (id == R.id.multiGameDetailFriendButton) {
                    BattleGame currentGame = presenter.getBattle().getCurrentGame();
                    if (currentGame != null) {
                        presenter.getBattle().notifyBattleSaved(currentGame);
                    }
                } else if (id == R.id.multiGameDetailActionButton) {
                    BattleGame currentGame = presenter.getBattle().getCurrentGame();
                    if (currentGame != null) {
                        // The tag is set by updateActionButton. Play and resume both call
                        // startBattle. "actionSending" and "actionWait" match no branch, so those
                        // clicks do nothing.
                        String action = (String) v.getTag();
                        if ("actionPlay".equals(action)) {
                            presenter.getBattle().startBattle(currentGame);
                        } else if ("actionResume".equals(action)) {
                            presenter.getBattle().startBattle(currentGame);
                        } else if ("actionRevenge".equals(action)) {
                            presenter.onLastGameSelected();
                        } else if ("actionSync".equals(action)) {
                            presenter.getBattle().finishSavedRound(currentGame);
                        }
                    }
                } else {
                    // Any other clickable view is a round thumbnail's parent or a player name,
                    // identified only by its tag; untagged views are ignored.
                    String item = (String) v.getTag();
                    if (item != null) {
                        String[] subitems;
                        if (item.startsWith("showroundhelp")) {
                            try {
                                // For "showroundhelp:<gametype>" the part after the colon is
                                // parsed as an int; a malformed number throws and is caught and
                                // logged instead of breaking the click.
                                subitems = item.split(":");
                                presenter.showFriendList(Integer.parseInt(subitems[1]));
                            } catch (Exception e) {
                                Log.e("SolGameDetail", "Cannot show round help ", e);
                            }
                        } else if (item.startsWith("showroundresult")) {
                            try {
                                subitems = item.split(":");
                                // For "showroundresult:<roundId>" the round is looked up by id in
                                // the current game; an unknown id gives null and no dialog, and a
                                // missing current game throws and is logged.
                                BattleRound round = presenter.getBattle().getCurrentGame().findRound(subitems[1]);
                                if (round != null) {
                                    presenter.showBlockedDialog(round);
                                }
                            } catch (Exception e) {
                                Log.e("SolGameDetail", "Cannot show round result ", e);
                            }
                        } else if (item.startsWith("Player:")) {
                            if (presenter != null) {
                                try {
                                    subitems = item.split(":");
                                    // A tag with fewer than three parts throws an index exception,
                                    // which is caught and logged.
                                    presenter.onPlayerDetail(subitems[1], subitems[2]);
                                } catch (Exception e) {
                                    Log.e("GameDetailView", "Cannot click on view " + item);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills row i from currentGame.getRound(i) in one of three cases: no round yet, a round whose
     * finished value is below 3, or a round with finished of 3 or more. Each case sets the two
     * message texts or score zones, the two result labels, the thumbnail image and the click tag
     * on the thumbnail's parent.
     */
    private void updateRound(BattleMenuPresenter presenter, int i, BattleGame currentGame) {
        final ViewGroup round = roundZone(i);
        String globaltext;
        String playertext;

        BattleRound battleRound = currentGame.getRound(i);
        int gametype = currentGame.gameType;
        ViewGroup srcell = (ViewGroup) round.findViewById(R.id.multiGameDetailPlayerRoundZone);
        ViewGroup rrcell = (ViewGroup) round.findViewById(R.id.multiGameDetailOpponentRoundZone);
        TextView srmtext = (TextView) srcell.findViewById(R.id.multiGameDetailRoundPlayerMsg);
        TextView rrmtext = (TextView) rrcell.findViewById(R.id.multiGameDetailRoundPlayerMsg);
        srmtext.setBackgroundResource(R.drawable.multi_game_detail_player_left_zone_back);
        rrmtext.setBackgroundResource(R.drawable.multi_game_detail_player_right_zone_back);

        ImageView thumbnail = (ImageView) round.findViewById(R.id.multiGameDetailTypeIcon);
        // The parent of the thumbnail takes the clicks, so the tag and listener go on it and
        // onClick reads the tag from there.
        View thumbnailClickable = (View) thumbnail.getParent();

        // No round yet: both score zones are hidden, both messages shown, and both result labels
        // show "-".
        if (battleRound == null) {
            srcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.GONE);
            rrcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.GONE);
            srmtext.setVisibility(View.VISIBLE);
            rrmtext.setVisibility(View.VISIBLE);

            // In a resolved or expired game, isWon() decides which side shows the give-up or
            // expired text and which shows the won text.
            if (currentGame.state == BattleGame.RESOLVED_STATE) {
                if (currentGame.isWon()) {
                    rrmtext.setText(R.string.multiResultGiveUp);
                    srmtext.setText(R.string.multiResultWon);
                } else {
                    srmtext.setText(R.string.multiResultGiveUp);
                    rrmtext.setText(R.string.multiResultWon);
                }
            } else if (currentGame.state == BattleGame.EXPIRED_STATE) {
                if (currentGame.isWon()) {
                    rrmtext.setText(R.string.multiResultExpiredTime);
                    srmtext.setText(R.string.multiResultWon);
                } else {
                    srmtext.setText(R.string.multiResultExpiredTime);
                    rrmtext.setText(R.string.multiResultWon);
                }
            } else {
                // Any other state leaves both messages blank for a round that does not exist yet.
                srmtext.setText("");
                rrmtext.setText("");
            }

            globaltext = "-";
            playertext = "-";


            // A game type of -1 leaves the thumbnail unclickable; any other value lets onClick
            // open help for that type.
            if (gametype == -1) {
                thumbnailClickable.setOnClickListener(null);
                thumbnailClickable.setClickable(false);
            } else {
                thumbnailClickable.setOnClickListener(this);
                thumbnailClickable.setClickable(true);
                thumbnailClickable.setTag("showroundhelp:" + gametype);
            }
        } else {
            // From here the round's own game type replaces the game's for both the thumbnail image
            // and the help tag.
            gametype = battleRound.gameType;
            // A finished value below 3 takes the in-progress branch; 3 or more shows both score
            // zones and results.
            if (battleRound.finished < 3) {
                srcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.GONE);
                rrcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.GONE);
                srmtext.setVisibility(View.VISIBLE);
                rrmtext.setVisibility(View.VISIBLE);

                if (currentGame.state == BattleGame.RESOLVED_STATE) {
                    if (currentGame.isWon()) {
                        rrmtext.setText(R.string.multiResultGiveUp);
                        srmtext.setText(R.string.multiResultWon);
                    } else {
                        srmtext.setText(R.string.multiResultGiveUp);
                        rrmtext.setText(R.string.multiResultWon);
                    }
                } else if (currentGame.state == BattleGame.EXPIRED_STATE) {
                    if (currentGame.isWon()) {
                        rrmtext.setText(R.string.multiResultExpiredTime);
                        srmtext.setText(R.string.multiResultWon);
                    } else {
                        srmtext.setText(R.string.multiResultExpiredTime);
                        rrmtext.setText(R.string.multiResultWon);
                    }
                } else {
                    String gt = BattleMenuPresenter.gameTypeText(this.getContext(), battleRound.gameType);

                    // On this player's turn, decided by the battle code, the saved-context status
                    // picks the own message: 0 to 99 shows currently playing, exactly 100 shows
                    // sending when this round is the one getSendingFor names and not-sent
                    // otherwise, and any other value shows your turn.
                    if (battleRound.isTurnOf(presenter.getBattle().getBattleCode())) {
                        int status = getTurnStatus(presenter, currentGame, battleRound);
                        if (status >= 0 && status < 100) {
                            srmtext.setText(getContext().getString(R.string.currentlyPlaying, gt));
                        } else if (status == 100) {
                            if (battleRound.roundId.equals(presenter.getBattle().getSendingFor())) {
                                srmtext.setText(R.string.sendingData);
                            } else {
                                srmtext.setText(R.string.dataNotSent);
                            }
                        } else {
                            srmtext.setText(getContext().getString(R.string.yourTurn, gt));
                        }

                        // A finished value of 1 shows the opponent side as unplayed; any other
                        // value below 3 shows it as hidden.
                        if (battleRound.finished == 1) {
                            rrmtext.setText(R.string.unplayed);
                        } else {
                            rrmtext.setText(R.string.hidden);
                        }
                    } else {
                        rrmtext.setText(getContext().getString(R.string.opponentTurn, gt));
                        // On the opponent's turn, a finished value of 1 marks the own side
                        // unplayed; otherwise the own score zone replaces the message and shows
                        // this player's results, while the opponent's zone stays hidden.
                        if (battleRound.finished == 1) {
                            srmtext.setText(R.string.unplayed);
                        } else {
                            srmtext.setVisibility(View.GONE);
                            srcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.VISIBLE);
                            updateScoreZone(srcell, battleRound.myWin, battleRound.myScore, battleRound.myTime, battleRound.myMoves, battleRound.myRetries, battleRound.myStars);
                        }
                    }
                }
                thumbnailClickable.setOnClickListener(this);
                thumbnailClickable.setClickable(true);
                thumbnailClickable.setTag("showroundhelp:" + gametype);
            } else {
                // Finished round: both score zones are shown with each side's results, and the
                // thumbnail opens the round result instead of the help.
                srcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.VISIBLE);
                rrcell.findViewById(R.id.multiGameDetailRoundPlayerScoreZone).setVisibility(View.VISIBLE);
                srmtext.setVisibility(View.GONE);
                rrmtext.setVisibility(View.GONE);

                updateScoreZone(srcell, battleRound.myWin, battleRound.myScore, battleRound.myTime, battleRound.myMoves, battleRound.myRetries, battleRound.myStars);
                updateScoreZone(rrcell, battleRound.opponentWin, battleRound.opponentScore, battleRound.opponentTime, battleRound.opponentMoves, battleRound.opponentRetries, battleRound.opponentStars);

                thumbnailClickable.setOnClickListener(this);
                thumbnailClickable.setClickable(true);
                thumbnailClickable.setTag("showroundresult:" + battleRound.roundId);
            }

            // Results stay "-" until finished reaches 3; example: finished 3 with myResult 1 and
            // opponentResult 0 shows "1" and "0".
            globaltext = battleRound.finished < 3 ? "-" : String.format("%d", battleRound.myResult);
            playertext = battleRound.finished < 3 ? "-" : String.format("%d", battleRound.opponentResult);
        }
        ((TextView) round.findViewById(R.id.multi_game_detail_round_own_result)).setText(globaltext);
        ((TextView) round.findViewById(R.id.multi_game_detail_round_opponent_result)).setText(playertext);

        // gametype is the round's type when a round exists, else the game's, which may be -1.
        thumbnail.setImageResource(MultiAccountView.getThumbnailResource(getContext(), gametype, false));
    }

    /**
     * The score line shows retries + 1, so a round with 0 retries displays 1. On a win each
     * threshold fills one more star, so stars 2 fills star1 and star2 and leaves star3 and star4
     * as they were; a loss hides the star row, found as the parent of star1, and shows the fail
     * icon.
     */
    private void updateScoreZone(ViewGroup scoreZone, boolean win, int score, long time, int moves, int retries, int stars) {
        ((TextView) scoreZone.findViewById(R.id.multi_game_detail_round_player_score)).setText(getContext().getString(R.string.multiPlayerRoundScore, score, retries + 1));
        ((TextView) scoreZone.findViewById(R.id.multi_game_detail_round_player_time_moves)).setText(getContext().getString(R.string.multiPlayerRoundTimeMoves, IngameScoreView.formatDuration(time), moves));
        if (win) {
            ((View) scoreZone.findViewById(R.id.star1).getParent()).setVisibility(View.VISIBLE);
            scoreZone.findViewById(R.id.failIcon).setVisibility(View.GONE);
            if (stars > 0) {
                ((ImageView) scoreZone.findViewById(R.id.star1)).setImageResource(R.drawable.full_star);
            }
            if (stars > 1) {
                ((ImageView) scoreZone.findViewById(R.id.star2)).setImageResource(R.drawable.full_star);
            }
            if (stars > 2) {
                ((ImageView) scoreZone.findViewById(R.id.star3)).setImageResource(R.drawable.full_star);
            }
            if (stars > 3) {
                ((ImageView) scoreZone.findViewById(R.id.star4)).setImageResource(R.drawable.full_star);
            }
        } else {
            ((View) scoreZone.findViewById(R.id.star1).getParent()).setVisibility(View.GONE);
            scoreZone.findViewById(R.id.failIcon).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only i from 0 to 3 maps to a layout; any other value leaves -1 for findViewById.
     */
    private ViewGroup roundZone(int i) {
        int roundResId = -1;
        switch (i) {
            case 0:
                roundResId = R.id.multiGameDetailRound1;
                break;
            case 1:
                roundResId = R.id.multiGameDetailRound2;
                break;
            case 2:
                roundResId = R.id.multiGameDetailRound3;
                break;
            case 3:
                roundResId = R.id.multiGameDetailRound4;
                break;
        }
        return (ViewGroup) findViewById(roundResId);
    }

    private void updateActionButton(BattleMenuPresenter presenter, BattleGame currentGame) {
        // me is true only when the last round exists, its finished value is below 3 and its id
        // equals getSendingFor; example: last round "r7" with finished 2 and getSendingFor "r7"
        // gives true.
        boolean me = currentGame.getLastRound() != null && currentGame.getLastRound().finished < 3
                && currentGame.getLastRound().roundId.equals(presenter.getBattle().getSendingFor());
        boolean opponent = !me;
        Button actionbutton = (Button) findViewById(R.id.multiGameDetailActionButton);
        if (currentGame.isFinished()) {
            actionbutton.setEnabled(true);
            actionbutton.setTag("actionRevenge");
            actionbutton.setText(R.string.multiGameRevenge);
        } else if (currentGame.isWaitingForMe()) {
            // While the game waits for this player, the button is enabled only when me is false,
            // so a "sending" button is shown disabled.
            actionbutton.setEnabled(opponent);
            // Passing null makes getTurnStatus use the game's last round.
            int status = getTurnStatus(presenter, currentGame, null);
            if (status >= 0 && status < 100) {
                actionbutton.setTag("actionResume");
                actionbutton.setText(R.string.multiGameResume);
            } else if (status == 100) {
                if (me) {
                    actionbutton.setTag("actionSending");
                    actionbutton.setText(R.string.sendingData);
                } else {
                    actionbutton.setTag("actionSync");
                    actionbutton.setText(R.string.multiGameSynchronize);
                }
            } else {
                // Any other status, including -999 when the game has no round, offers Play.
                actionbutton.setTag("actionPlay");
                actionbutton.setText(R.string.multiGamePlay);
            }
        } else {
            // Neither finished nor waiting for this player: a disabled Wait button.
            actionbutton.setEnabled(false);
            actionbutton.setTag("actionWait");
            actionbutton.setText(R.string.multiGameWait);
        }
    }

    /**
     * Returns BattleContextUtils.checkSavedContext for the given round, or the game's last round
     * when none is given, keyed by game id, round id and deal data. With no round at all it
     * returns -999, which both callers treat as neither in the 0 to 99 range nor 100, so they show
     * your turn or Play.
     */
    private static int getTurnStatus(BattleMenuPresenter presenter, BattleGame currentGame, BattleRound lastRound) {
        if (lastRound == null) {
            lastRound = currentGame.getLastRound();
        }
        if (lastRound == null) {
            return -999;
        }
        return BattleContextUtils.checkSavedContext(presenter.getActivity(), currentGame.gameId, lastRound.roundId, lastRound.dealData);
    }

    @Override
    public final void refresh() {
        // Only a visible panel is torn down; a hidden one is left as is.
        if (getVisibility() == View.VISIBLE) {
            // The presenter hook is called only while the presenter is still reachable.
            if (presenterRef != null && presenterRef.get() != null) {
                presenterRef.get();
                BattleMenuPresenter.empty();
            }
            // Listeners are cleared before hiding; attachController sets them again on the next
            // show.
            findViewById(R.id.multiGameDetailActionButton).setOnClickListener(null);
            findViewById(R.id.multiGameDetailGiveUpButton).setOnClickListener(null);
            findViewById(R.id.multiGameDetailFriendButton).setOnClickListener(null);
            refreshLayout().setOnRefreshListener(null);
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        BattleMenuPresenter presenter = presenterRef.get();
        // If no idle presenter can handle the refresh, the spinner is stopped at once; otherwise
        // resumeBattleGame runs and the spinner stays until stopRefreshing, which
        // updateGameDetails calls first.
        if (presenter == null || !presenter.isIdle()) {
            refreshLayout().setRefreshing(false);
        } else {
            presenter.getBattle().resumeBattleGame();
        }
    }

    private SwipeRefreshLayout refreshLayout() {
        return (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
    }

    public final void stopRefreshing() {
        SwipeRefreshLayout refreshLayout = refreshLayout();
        // findViewById returns null when no swipeContainer child exists; then there is no spinner
        // to stop.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }
}
