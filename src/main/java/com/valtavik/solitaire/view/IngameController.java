/*
 * Runs the in-game solitaire screen: it turns taps, drags and drops on card views into calls on
 * the game controller, then redraws the pack, the foundation slots, the score and the columns from
 * the controller's game context. startGame deals a new game and resumeGame keeps the current one;
 * both rebuild the board, rebind the touch listener and lay out the zones for the left-handed
 * preference before a full refresh. Successful moves end in refreshScreen, which shows the end
 * panel once the game is won or, with auto-end on, starts autoEnd. autoEnd moves one card per pass
 * and schedules the next refresh, either through a posted RefreshTask or after a translate
 * animation whose listener applies the move. The locked and refreshPending flags together decide
 * isInteractive.
 */
package com.valtavik.solitaire.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BattleFragment;
import com.valtavik.solitaire.battlemode.model.BattleGame;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.theme.ThemeActivity;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.valtavik.solitaire.util.ViewUtils;
import com.valtavik.solitaire.view.dialog.GiveUpDialog;

import java.lang.ref.WeakReference;
import java.util.List;

public final class IngameController implements GameScreen, View.OnClickListener {

    /**
     * Auto-end animation length in milliseconds. A value of 0 means it has not been computed yet,
     * and MoveAnimator then fills it from computeAnimationDuration the first time it runs.
     */
    private int animationDuration;

    private GameFragment game;
    private SolitaireGameCtrl ctrl;

    /**
     * Set through setBlocked, for example while the give-up dialog is open. startGame and
     * resumeGame reset it to false.
     */
    private boolean locked;
    /**
     * True from startGame or resumeGame until stopGame. While it is false, refreshScreen and both
     * animation callbacks return without doing anything.
     */
    private boolean started;
    /**
     * True while an auto-end card animation runs, from MoveAnimator.run until the next
     * refreshScreen clears it. It blocks input through isInteractive.
     */
    private boolean refreshPending;

    /**
     * Boxed so that null can mean "not computed yet". isCompactLayout fills it and
     * clearCompactLayoutCache empties it.
     */
    private Boolean smallCards;

    public IngameController(GameFragment game, SolitaireGameCtrl ctrl) {
        this.game = game;
        this.ctrl = ctrl;
    }

    @Override
    public AbstractSolitaireActivity getActivity() {
        return (AbstractSolitaireActivity) game.getActivity();
    }

    @Override
    public GameFragment getFragment() {
        return game;
    }

    @Override
    public int getLayoutId() {
        return R.layout.ingame;
    }

    /**
     * Builds the name from the battle flag and the variant name. For example, a battle game of
     * type 2 gives "Battle_Ingame_Spider_1_Couleur". A type that getVariantName does not know
     * leaves just "Ingame_".
     */
    public static String getTrackingName(final SolitaireGameCtrl ctrl) {
        return ((ctrl.isBattle()) ? "Battle_" : "") + "Ingame_" + getVariantName(ctrl.getGameRules().getGameType());
    }

    /**
     * A null activity does nothing. Otherwise it applies the theme's table background and status
     * bar color, then strips every child tagged "actionVIEW" or "autoMvZone" left on the carpet.
     * findViewWithTag returns one match per call, so each loop searches again until it finds none.
     */
    public static void setupBoard(final AbstractGameActivity activity) {
        if (activity != null) {
            CarpetView carpet = (CarpetView) activity.findViewById(R.id.CarpetView);
            carpet.setBackgroundResource(ThemeActivity.tableBackgroundResource(activity));
            Window window = activity.getWindow();
            int color = CompatUtils.getColor(activity, ThemeActivity.statusBarColorResource(activity));
            View toDelete = carpet.findViewWithTag("actionVIEW");
            View toDelete2;

            CompatUtils.setStatusBarColor(window, color);
            while (toDelete != null) {
                carpet.removeView(toDelete);
                toDelete = carpet.findViewWithTag("actionVIEW");
            }

            toDelete2 = carpet.findViewWithTag("autoMvZone");
            while (toDelete2 != null) {
                carpet.removeView(toDelete2);
                toDelete2 = carpet.findViewWithTag("autoMvZone");
            }
        }
    }

    @Override
    public void startGame() {
        final AbstractSolitaireActivity activity = this.getActivity();
        activity.dismissDialog();
        AppUtils.logCrashKey("GameStarted", getTrackingName(this.ctrl));
        // Must be true before the closing refreshScreen call, which returns early while started is
        // false.
        this.started = true;
        this.locked = false;
        // The deal comes before any view setup, so the zones and columns below bind to the new
        // game's state.
        this.ctrl.deal();
        setupBoard(activity);
        // Clearing before getInstance makes the shared touch listener bind to this controller
        // rather than to one kept from an earlier screen.
        CardTouchListener.clearInstance();
        CardTouchListener.getInstance(this);
        PackZoneView.findIn(activity).setup(this.ctrl.getGameRules().getNumOpenCards(),
                this.isLeftHanded());
        FinalSlotsZone.findZone(activity).applyLayout(this.isLeftHanded());
        CardColumnView.setColumnZoneWide(activity, this.isLeftHanded());
        final IngameScoreView scoreView = IngameScoreView.fromActivity(activity);
        scoreView.updateTextColors();
        if (this.ctrl.isBattle()) {
            BattleEndPanel.find(activity).init();
        } else {
            EndPanel.fromActivity((Activity) activity).initViews(activity);
        }
        ActionPanel.find(activity).init();
        // Passing true skips the score animation, the interstitial ad and the auto-end pass on
        // this first draw.
        this.refreshScreen(true);
        this.game.attachAchievementHelper();
    }

    @Override
    public void stopGame() {
        final AbstractSolitaireActivity activity = this.getActivity();
        // Cleared first, so a RefreshTask, MoveAnimator or AnimationEndListener that is still
        // pending sees isStarted false and skips its work.
        this.started = false;
        final MoveZone autoMvZone = MoveZone.findIn(activity);

        // Each view lookup here is null-checked because the screen may be stopping while its views
        // are gone.
        if (autoMvZone != null) {
            autoMvZone.reset();
        }

        final IngameScoreView scoreView = IngameScoreView.fromActivity(activity);
        if (scoreView != null) {
            scoreView.cancelTimer();
        }
        final ActionPanel actionPanel = ActionPanel.find(activity);
        if (actionPanel != null) {
            actionPanel.dismissDialogs();
        }
        CardTouchListener.clearInstance();
    }

    @Override
    public void resumeGame() {
        // Same setup as startGame, but without dealing, so the current game state is kept. locked
        // is cleared only after the refresh.
        final AbstractSolitaireActivity activity = this.getActivity();
        this.started = true;
        AppUtils.logCrashKey("GameResumed", getTrackingName(this.ctrl));
        activity.dismissDialog();
        setupBoard(activity);
        CardTouchListener.clearInstance();
        CardTouchListener.getInstance(this);
        ActionPanel.find(activity).init();
        PackZoneView.findIn(activity).setup(this.ctrl.getGameRules().getNumOpenCards(),
                this.isLeftHanded());
        FinalSlotsZone.findZone(activity).applyLayout(this.isLeftHanded());
        CardColumnView.setColumnZoneWide(activity, this.isLeftHanded());
        final IngameScoreView scoreView = IngameScoreView.fromActivity(activity);
        scoreView.updateTextColors();
        if (this.ctrl.isBattle()) {
            BattleEndPanel.find(activity).init();
        } else {
            EndPanel.fromActivity((Activity) activity).initViews(activity);
        }
        this.refreshScreen(true);
        this.locked = false;
        this.game.attachAchievementHelper();
    }

    /**
     * Binds column view i to the i-th column of the context, in list order. This assumes a view
     * exists for every column in the model.
     */
    private void refreshColumns() {
        int i = 0;
        List<CardColumn> columns = this.ctrl.getGameContext().getColumns();
        for (CardColumn column : columns) {
            CardColumnView.findColumn(i, this.getActivity()).bindColumn(column, i);
            i++;
        }
    }

    @Override
    public void onClick(View v) {
        // Only views inside a column react to a click; -1 means v is outside any column. Only the
        // tapped column and the score are rebound, so this path runs no win check and no auto-end.
        final int index = CardColumnView.findColumnIndex(v);

        if (index != -1) {
            this.ctrl.tapPile(index);
            CardColumnView.findColumn(index, this.getActivity()).
                    bindColumn(this.ctrl.getGameContext().getColumns().get(index), index);
            IngameScoreView.fromActivity(this.getActivity()).
                    bind(this.ctrl.getGameContext(), describeGame(this.ctrl, this.game), true);
        }
    }

    @Override
    public void drawStock() {
        // Releases any card held in the move zone before the draw changes the waste under it.
        MoveZone.findIn(this.getActivity()).release(true);
        this.ctrl.drawStock();
        // The pack animates only when both "showAnimations" and "animatePackZone" are on, and each
        // defaults to true.
        PackZoneView.findIn(this.getActivity())
                .showCards(this.ctrl.getGameContext().getStockSize(), this
                        .ctrl.getGameContext().hasWaste(), this.ctrl.getGameContext()
                        .getVisibleWaste(), this.ctrl.getGameRules().getNumOpenCards(), this.ctrl
                        .getGameContext().getRemainingPacks(), this.getActivity()
                        .getBooleanPref("showAnimations", true) && this.getActivity()
                        .getBooleanPref("animatePackZone", true));
        IngameScoreView.fromActivity(this.getActivity()).
                bind(this.ctrl.getGameContext(), describeGame(this.ctrl, this.game), true);
    }

    /**
     * Gives the battle title when the controller is in battle mode, the fragment is a
     * BattleFragment and the battle game id is found. The round shown is one past the last round's
     * number, so roundNum 2 displays round 3. In every other case it falls back to the game key.
     */
    public static String describeGame(final SolitaireGameCtrl ctrl, final GameFragment game) {
        String title = null;
        BattleGame bGame;
        if (ctrl.isBattle() && game instanceof BattleFragment) {
            bGame = ((BattleFragment) game).getBattleState().getGame(ctrl.getBattleGameId());
            if (bGame != null) {
                final int round = bGame.getLastRound().roundNum + 1;
                title = game.getActivity().getString(R.string.battleAgainstText, bGame.getOpponentLogin(), round);
            }
        }
        return title == null ? ctrl.getGameKey() : title;
    }

    @Override
    public boolean tryDropCard(View draggedView, ViewGroup dragVG) {
        Card card;
        int columnId;
        MoveZone autoMvZone;

        // Only card views are handled; any other dragged view returns false without touching the
        // move zone.
        if (draggedView instanceof CardView) {
            autoMvZone = MoveZone.findIn(this.getActivity());
            card = ((CardView) draggedView).getCard();
            // Drops are resolved only when the rules auto-play cards to the final slots. Otherwise
            // the code falls through to reset the zone and return false.
            if (this.ctrl.getGameRules().isAutoPlayCardToFinalSlot()) {
                // The dragged view is checked first and its drag parent second, so a card held in
                // a floating group still maps to its source column.
                columnId = CardColumnView.findColumnIndex(draggedView);
                if (columnId == -1) {
                    columnId = CardColumnView.findColumnIndex(dragVG);
                }
                if (columnId != -1) {
                    if (this.ctrl.moveCards(card, columnId)) {
                        finishMove(autoMvZone);

                        if (this.shouldAnimateFinalSlot()) {
                            FinalSlotsZone.findZone(this.getActivity()).shakeTopCard(card.getSuit());
                        }
                        return true;
                    }
                } else if (ViewUtils.isViewInsideCarpet(draggedView, PackZoneView.packZoneId) || ViewUtils
                        .isViewInsideCarpet(dragVG, PackZoneView.packZoneId)) {
                    if (this.ctrl.moveCard(card)) {
                        finishMove(autoMvZone);
                        if (this.shouldAnimateFinalSlot()) {
                            FinalSlotsZone.findZone(this.getActivity()).shakeTopCard(card.getSuit());
                        }
                        return true;
                    }
                }

            }
            // Any rejected drop lands here, and resetting the zone puts the card back where it
            // started.
            autoMvZone.reset();
        }
        return false;
    }

    @Override
    public boolean tryAutoMove() {
        MoveZone autoMvZone = MoveZone.findIn(this.getActivity());

        if (!autoMvZone.isEmpty()) {

            // A foundation move is tried first, and only for a single card that did not come from
            // a foundation, whose suit matches a slot next to the zone and which the context
            // accepts.
            if (autoMvZone.hasOneCard() && !autoMvZone.isFromFinalSlots()) {
                final Card card = autoMvZone.getFirstCard();
                if (FinalSlotsZone.findZone(this.getActivity()).matchesSlot(card.getSuit
                        (), autoMvZone) && this.ctrl
                        .getGameContext().canPlaceOnFoundation(card)) {
                    final int column;

                    // A zone from the pack goes through moveCard. If that fails, it falls back to
                    // the column index, which may be -1.
                    if (autoMvZone.isFromPack() && this.ctrl.moveCard
                            (card)) {
                        finishMove(autoMvZone);
                        if (shouldAnimateFinalSlot()) {
                            FinalSlotsZone.findZone(this.getActivity()).shakeTopCard(card.getSuit());
                        }
                        return true;
                    }
                    column = autoMvZone.getIndex();
                    if (column != -1 && this.ctrl.moveCards(card, column)) {
                        finishMove(autoMvZone);
                        if (shouldAnimateFinalSlot()) {
                            FinalSlotsZone.findZone(this.getActivity()).shakeTopCard(card.getSuit());
                        }
                        return true;
                    }
                }
            }

            // Picks the column under the move zone, or -1 when none fits. The source of the cards
            // then decides which controller call is used.
            final int index = CardColumnView.findDropColumn(autoMvZone, 7, this.getActivity());
            if (index != -1) {
                if (autoMvZone.isFromPack()) {
                    if (this.ctrl.placeCard(autoMvZone.getFirstCard
                            (), index)) {
                        finishMove(autoMvZone);
                        return true;
                    }
                } else if (autoMvZone.isFromFinalSlots()) {
                    if (this.ctrl.moveToSlot(autoMvZone.getFirstCard(), index)) {
                        finishMove(autoMvZone);
                        return true;
                    }
                } else {
                    int startIndex = autoMvZone.getIndex();
                    // Dropping back onto the source column is rejected here rather than sent to
                    // the controller.
                    if (startIndex != index && this
                            .ctrl.moveCardList(autoMvZone.getCards(), startIndex, index)) {
                        finishMove(autoMvZone);
                        return true;
                    }
                }
            }
        }
        // Reached for an empty zone and for every rejected move, so the cards always return to
        // where they came from.
        autoMvZone.reset();
        return false;
    }

    @Override
    public void undo() {
        // The screen redraws only when the controller actually undid something. Passing false
        // allows the score animation and an auto-end pass.
        if (this.ctrl.undo()) {
            refreshScreen(false);
        }
    }

    @Override
    public void showHints() {
        List<Hint> hints = this.ctrl.getGameContext().getHints();
        IngameScoreView.fromActivity(this.getActivity()).
                bind(this.ctrl.getGameContext(), describeGame(this.ctrl, this.game), true);

        for (Hint tmpHint : hints) {
            // A hint column of -1 points at the top card of the pack's waste rather than at a
            // column.
            if (tmpHint.column == -1) {
                PackZoneView.findIn(this.getActivity()).markTopCard(tmpHint);
            } else {
                CardColumnView.findColumn(tmpHint.column, this.getActivity()).highlightCards(tmpHint);
            }
        }
    }

    private void finishMove(final MoveZone autoMvZone) {
        // The zone is recycled before the refresh, so the dragged copies are gone when the columns
        // rebind.
        autoMvZone.recycle();
        this.refreshScreen(false);
    }

    @Override
    public void refreshScreen(final boolean noAnimation) {
        final AbstractSolitaireActivity activity = this.getActivity();
        if (!this.started || activity == null) {
            return;
        }
        // Clearing this flag is how input becomes possible again once an auto-end animation has
        // finished and called refreshScreen.
        this.refreshPending = false;
        PackZoneView.findIn(activity)
                .showCards(this.ctrl.getGameContext().getStockSize(), this.ctrl.getGameContext()
                        .hasWaste(), this.ctrl.getGameContext().getVisibleWaste(), this.ctrl
                        .getGameRules().getNumOpenCards(), this.ctrl.getGameContext().getRemainingPacks(), false);
        FinalSlotsZone.findZone(activity).renderGame(this.ctrl.getGameContext());
        IngameScoreView.fromActivity(activity).
                bind(this.ctrl.getGameContext(), describeGame(this.ctrl, this.game), !noAnimation);
        this.refreshColumns();
        // The win check comes before auto-end, so the last auto-moved card ends the chain by
        // showing the end panel.
        if (this.ctrl.getGameContext().isWon()) {
            showEnd(activity, this.game, this.ctrl, noAnimation);
        } else if (!noAnimation && this.isAutoEnd()) {
            this.autoEnd();
        }
    }

    public static void showEnd(final AbstractSolitaireActivity activity, final GameFragment game,
                               final SolitaireGameCtrl ctrl, final boolean noAnimation) {
        final View view;

        // Hides the score and saves a snapshot each time this runs. The interstitial ad is shown
        // only for an animated refresh, so a won game restored through startGame or resumeGame
        // shows no ad.
        IngameScoreView.fromActivity(activity).setVisibility(View.INVISIBLE);
        ctrl.saveSnapshot();
        if (!noAnimation) {
            AdsManager.showInterstitialAds(activity);
        }
        // isClean guards stats and achievements so they happen once per finished game,
        // even though showEnd runs on every refresh of a won game. The snapshot above is saved
        // each time.
        if (!ctrl.isClean()) {
            ctrl.markClean();
            if (!ctrl.isBattle()) {
                activity.getStatsHelper().insertGameAsync(ctrl.getGameContext());
                activity.getOrCreateAchievementHelper().onGameFinished
                        (ctrl.getGameKey(), ctrl.getGameContext());
            } else {
                activity.getOrCreateAchievementHelper().onBattleRoundFinished
                        (ctrl.getBattleGameId(), ctrl.getBattleRoundId(),
                                ctrl.getGameContext());
            }
            // Hides the column zone and closes any open dialog before the end panel appears.
            view = activity.findViewById(R.id.columnZone);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            activity.dismissDialog();
            final String trackingName = "_"
                    + getVariantName(ctrl.getGameContext().getType()) + (ctrl.isBattle() ? "_Battle" : "");
        }

        // Battle games show the battle end panel and report the round's result to the fragment.
        // Other games show the normal end panel with the result. Both cases then update the action
        // panel's visibility.
        if (ctrl.isBattle()) {
            BattleEndPanel.find(activity).setVisibility(View.VISIBLE);
            ((BattleFragment) game).finishCurrentRound(ctrl.getGameContext().isWon());
            BattleEndPanel.find(activity).updateResult(ctrl.getGameContext());
        } else {
            EndPanel.fromActivity((Activity) activity).setVisibility(View.VISIBLE);
            EndPanel.fromActivity((Activity) activity).showResult(ctrl.getGameContext());
        }
        ActionPanel.find(activity).updateVisibility();
    }

    @Override
    public void refreshBattleState() {
        showBattleEnd(this.getActivity(), this.ctrl);
    }

    /**
     * Does nothing for non-battle games or when the activity has no battle end panel.
     */
    public static void showBattleEnd(final Activity activity, final SolitaireGameCtrl ctrl) {
        if (ctrl.isBattle() && BattleEndPanel.find(activity) != null) {
            BattleEndPanel.find(activity).setVisibility(View.VISIBLE);
            BattleEndPanel.find(activity).updateResult(ctrl.getGameContext());
        }
    }

    /**
     * Each call moves at most one card: the waste's top card first, then the top card of the first
     * column, from left to right, that fits a foundation, and otherwise a stock draw. A completed
     * move posts a RefreshTask, and its refreshScreen(false) calls autoEnd again, so the chain
     * repeats until the game is won or nothing moves. For example, if the waste shows the 5 of
     * hearts and the hearts foundation holds the 4, that card moves before any column card.
     */
    private void autoEnd() {
        List<CardColumn> columns;
        Card topCard;
        int i = 0;
        if (!this.ctrl.getGameContext().isAutoFinishable()) {
            return;
        }

        // Clears any leftover move-zone views and stops the timer before cards start moving on
        // their own.
        MoveZone.findIn(this.getActivity()).removeAllViews();
        IngameScoreView.fromActivity(this.getActivity()).cancelTimer();

        List<Card> openCards = this.ctrl.getGameContext().getVisibleWaste();
        if (!openCards.isEmpty()) {
            topCard = openCards.get(openCards.size() - 1);
            if (this.ctrl.getGameContext().canPlaceOnFoundation(topCard)) {
                if (!this.shouldAnimateAutoEnd()) {
                    this.ctrl.moveCard(topCard);
                    // The refresh is posted instead of called, so this pass returns before the
                    // next one starts.
                    this.getActivity().getMainHandler().post(new RefreshTask(this));
                } else {
                    // -1 marks the waste as the source, both for animateMove and for the listener
                    // that later applies the move.
                    this.animateMove(topCard, -1);
                }
                return;
            }
        }

        columns = this.ctrl.getGameContext().getColumns();
        for (CardColumn workingColumn : columns) {
            topCard = workingColumn.getTopCard();
            if (this.ctrl.getGameContext().canPlaceOnFoundation(topCard)) {
                if (!this.shouldAnimateAutoEnd()) {
                    this.ctrl.moveCards(topCard, i);
                    this.getActivity().getMainHandler().post(new RefreshTask(this));
                } else {
                    this.animateMove(topCard, i);
                }
                return;
            }
            i++;
        }

        // A draw is tried only when no waste or column card fits. canDraw is checked first and
        // short-circuits the call to drawStock.
        if (this.ctrl.getGameContext().canDraw() && this.ctrl.drawStock()) {
            this.getActivity().getMainHandler().post(new RefreshTask(this));
        }
    }

    /**
     * Builds a move zone over the source card, from the pack when index is -1 and from that column
     * otherwise. If no zone is found, nothing is posted, so the auto-end chain stops until another
     * refresh.
     */
    private void animateMove(final Card topCard, final int index) {
        MoveZone tmpAutoMvZone;
        if (index == -1) {
            tmpAutoMvZone = PackZoneView.findIn(this.getActivity()).findMatchingZone(this.getActivity(), topCard);
        } else {
            tmpAutoMvZone = CardColumnView.findColumn(index, this.getActivity()).getTopCardMove(this.getActivity
                    (), topCard);
        }
        if (tmpAutoMvZone == null) {
            return;
        }
        this.getActivity().getMainHandler().post(new MoveAnimator(this, tmpAutoMvZone, topCard, index));
    }

    /**
     * Derives the duration from the largest CPU frequency that SolitaireIoUtils reports. For
     * example, a reading of 20000 becomes freq 200, and ln(200)*100 = 529.8; subtracting 200 and
     * 190 gives 139.8, and multiplying by 1.1 gives 153. Results below 60 are raised to 60 before
     * scaling, so the smallest computed value is 66.
     */
    public static int computeAnimationDuration() {
        double freq;
        float toCheck;

        try {
            freq = SolitaireIoUtils.getMaxCpuFreq();
            if (freq != -1) {
                freq = freq / 100.0;
                toCheck = (float) (Math.log(freq) * 100.0) - (int) freq - 190f;
                if (toCheck < 60f) {
                    toCheck = 60f;
                }
                return (int) (toCheck * 1.1f);
            }
        } catch (Exception e) {
            Log.e("CardViewListener", "Cannot get default animation", e);
        }
        // Used when the frequency is -1 or reading it throws: 60 on API 19 and later, 100 on older
        // systems.
        return Build.VERSION.SDK_INT >= 19 ? 60 : 100;
    }

    /**
     * Auto-end is on unless the "AutoEnd" preference is false.
     */
    private boolean isAutoEnd() {
        return this.getActivity().getBooleanPref("AutoEnd", true);
    }

    /**
     * Both "showAnimations" and "AnimateAutoEnd" must be on for auto-end to animate; each defaults
     * to true.
     */
    private boolean shouldAnimateAutoEnd() {
        return this.getActivity().getBooleanPref("showAnimations", true) && this.getActivity
                ().getBooleanPref("AnimateAutoEnd", true);
    }

    /**
     * Defaults to right-handed when the preference is unset.
     */
    private boolean isLeftHanded() {
        return this.getActivity().getBooleanPref("leftHanded", false);
    }

    @Override
    public void setBlocked(boolean stopped) {
        this.locked = stopped;
    }

    @Override
    public boolean isInteractive() {
        // Input is refused while a dialog has locked the screen and while an auto-end animation is
        // pending.
        return !this.locked && !this.refreshPending;
    }

    /**
     * Foundation shake animations need both "showAnimations" and "animateOnFinalSlot", and each
     * defaults to true.
     */
    private boolean shouldAnimateFinalSlot() {
        return this.getActivity().getBooleanPref("showAnimations", true) && this
                .getActivity().getBooleanPref("animateOnFinalSlot", true);
    }

    @Override
    public SolitaireGameCtrl getSolitaireGameCtrl() {
        return this.ctrl;
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public void clearCompactLayoutCache() {
        this.smallCards = null;
    }

    @Override
    public boolean isCompactLayout() {
        // Computed once and cached until clearCompactLayoutCache resets it, for example after the
        // layout changes.
        if (this.smallCards == null) {
            this.smallCards = IngameController.isSmallLayout(this.getActivity(), R.dimen.card_height);
        }
        return this.smallCards;
    }

    /**
     * A null activity counts as not small. With "btCards" at 0, the card height dimension is
     * turned into dp. For example, 96 px at density 1.5 gives 64 dp, which is below 75, so the
     * layout is small.
     */
    protected static boolean isSmallLayout(final AbstractSolitaireActivity activity, final int resourceId) {
        int bufferInt = 0;
        float bufferYFloat = 0;
        if (activity == null) {
            return false;
        }

        bufferInt = activity.getIntPrefWithDefault("btCards", 0);

        // 0 means automatic: small cards when the card height is below 75dp
        if (bufferInt == 0) {
            bufferYFloat = (float) activity.getResources()
                    .getDimensionPixelSize(resourceId) /
                    activity.getApplicationContext().getResources().getDisplayMetrics().density;
            return bufferYFloat < 75f;
        }

        // A value of 2 forces small cards. Any other nonzero value, such as 1, gives the normal
        // layout.
        return bufferInt == 2;
    }

    @Override
    public void showGiveUpDialog() {
        showDialog(this);
    }

    /**
     * Static so that any GameScreen can open the dialog. The screen is blocked after the dialog
     * shows, and the dismiss listener unblocks it. Registering with the action panel lets stopGame
     * dismiss the dialog through dismissDialogs.
     */
    public static void showDialog(final GameScreen callbacks) {
        final GiveUpDialog dialogFragment = new GiveUpDialog(callbacks,
                callbacks.getSolitaireGameCtrl().isBattle(), callbacks.getSolitaireGameCtrl().getRemainingMoves());
        dialogFragment.setOnDismissListener(new DismissListener(callbacks));
        dialogFragment.show();
        final ActionPanel actionPanel = ActionPanel.find(callbacks.getActivity());
        if (actionPanel != null) {
            actionPanel.trackDialog(dialogFragment);
        }
        callbacks.setBlocked(true);
    }

    @Override
    public boolean canUndo() {
        return this.ctrl.canUndo();
    }

    /**
     * Maps a variant code to a fixed tracking label. Any code not listed, such as 17 or a negative
     * value, gives the empty string.
     */
    public static String getVariantName(final int variant) {
        if (variant == 0) {
            return "Classique_1_Carte";
        }
        if (variant == 1) {
            return "Classique_3_Cartes";
        }
        if (variant == 2) {
            return "Spider_1_Couleur";
        }
        if (variant == 3) {
            return "Spider_2_Couleurs";
        }
        if (variant == 4) {
            return "Spider_4_Couleurs";
        }
        if (variant == 5) {
            return "FreeCell_4_Cellules";
        }
        if (variant == 6) {
            return "FreeCell_3_Cellules";
        }
        if (variant == 7) {
            return "FreeCell_2_Cellules";
        }
        if (variant == 8) {
            return "Pyramid_3";
        }
        if (variant == 9) {
            return "Pyramid_2";
        }
        if (variant == 11) {
            return "Canfield_3";
        }
        if (variant == 10) {
            return "Canfield_1";
        }
        if (variant == 12) {
            return "TriPeaksClassic";
        }
        if (variant == 13) {
            return "TriPeaksDiamond";
        }
        if (variant == 14) {
            return "KingSolitaire";
        }
        if (variant == 15) {
            return "KingSolitaire_3c";
        }
        if (variant == 16) {
            return "Gaps_solitaire";
        }

        return "";
    }

    /**
     * Holds the controller only weakly, so a task waiting on the main handler does not keep it
     * alive. If the controller is gone, the task does nothing.
     */
    private static final class RefreshTask implements Runnable {

        private WeakReference<IngameController> controller;

        RefreshTask(final IngameController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void run() {
            final IngameController controller = this.controller.get();
            if (controller != null) {
                controller.refreshScreen(false);
            }
        }
    }

    /**
     * Unblocks the screen when the give-up dialog closes, unless the screen has been garbage
     * collected by then.
     */
    private static final class DismissListener implements DialogInterface.OnDismissListener {

        private WeakReference<GameScreen> listenerRef;

        DismissListener(final GameScreen listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            final GameScreen screen = this.listenerRef.get();
            if (screen != null) {
                screen.setBlocked(false);
            }

        }
    }

    /**
     * Applies the auto-end move only once the animation ends, so the model changes after the card
     * has visually reached its slot. Column -1 means the card comes from the waste and goes
     * through moveCard.
     */
    private static final class AnimationEndListener implements Animation.AnimationListener {

        private transient Card card;
        private int column;
        private WeakReference<MoveZone> autoMvZone;
        private WeakReference<IngameController> controller;

        AnimationEndListener(final IngameController controller, final MoveZone autoMvZone,
                             final Card card, final int column) {
            this.controller = new WeakReference<>(controller);
            this.autoMvZone = new WeakReference<>(autoMvZone);
            this.column = column;
            this.card = card;
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            IngameController controller = this.controller.get();
            MoveZone autoMvZone;
            // Skips the move if the controller is gone or the game was stopped while the animation
            // ran.
            if (controller == null || this.card == null || !controller.isStarted()) {
                return;
            }

            if (this.column == -1) {
                controller.getSolitaireGameCtrl().moveCard(this.card);
            } else {
                controller.getSolitaireGameCtrl().moveCards(this.card, this.column);
            }

            autoMvZone = this.autoMvZone.get();
            autoMvZone.recycle();
            // refreshScreen(false) clears refreshPending and starts the next auto-end pass.
            controller.refreshScreen(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Animates a move zone toward the foundation slot for its card's suit. The zone is handed to
     * AnimationEndListener, which performs the actual move.
     */
    private static final class MoveAnimator implements Runnable {

        private transient Card topCard;
        private WeakReference<MoveZone> autoMvZone;
        private WeakReference<IngameController> controller;
        private int column;

        MoveAnimator(final IngameController controller,
                     final MoveZone autoMvZone, final Card topCard, final int column) {
            this.controller = new WeakReference<>(controller);
            this.autoMvZone = new WeakReference<>(autoMvZone);
            this.column = column;
            this.topCard = topCard;
        }

        @Override
        public void run() {
            IngameController controller;
            FrameLayout finalSlot;
            TranslateAnimation anim;
            float dx, dy;
            int[] move, slot;
            final MoveZone autoMvZone;

            controller = this.controller.get();
            autoMvZone = this.autoMvZone.get();
            if (controller == null || autoMvZone == null || this.topCard == null || !controller.isStarted()) {
                return;
            }

            finalSlot = FinalSlotsZone.findZone(controller.getActivity()).getSlotLayout(this.topCard.getSuit());
            move = ViewUtils.getLocationInCarpet(autoMvZone);
            slot = ViewUtils.getLocationInCarpet(finalSlot);
            // The offsets are in carpet coordinates and are divided by the zone's own size,
            // because RELATIVE_TO_SELF expects fractions. For example, a 100 px wide zone whose
            // slot lies 250 px to the right gets a toXDelta of 2.5.
            dx = slot[0] - move[0];
            dy = slot[1] - move[1];

            anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, dx / (float) autoMvZone.getWidth(),
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, dy / (float) autoMvZone.getHeight());
            // The duration is computed lazily on the first animation and cached on the controller
            // after that.
            if (controller.animationDuration == 0) {
                controller.animationDuration = computeAnimationDuration();
            }
            anim.setDuration(controller.animationDuration);
            anim.setAnimationListener(new AnimationEndListener(controller, autoMvZone, this.topCard, this.column));
            // Set before the animation starts, so input stays blocked until the listener's
            // refreshScreen clears it.
            controller.refreshPending = true;
            autoMvZone.startAnimation(anim);
        }
    }
}
