/*
 * Runs the pyramid solitaire screen. It turns card taps into removal requests on PyramidGameCtrl,
 * then redraws the pack zone, the grid, the score and the action panel from the controller's
 * snapshot. The fields started, locked, animating and selectedCard are shared state that every
 * handler reads or changes. startGame or resumeGame must run first, because refreshScreen does
 * nothing until started is true. When animation is on, a removal builds floating copies of the
 * cards and posts a runnable that slides them to the pack zone. Its listener then updates the
 * score and schedules a refresh, and the helpers hold only weak references so that late callbacks
 * do nothing once their targets are gone.
 */
package com.valtavik.solitaire.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.PyramidGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;

public final class PyramidGamePresenter implements GameScreen, View.OnClickListener {
    /**
     * Set to true by animateMove and cleared only by refreshScreen while started; while it is
     * true, isInteractive reports false.
     */
    private boolean animating;
    /**
     * Cached answer for isCompactLayout; null means it is not computed yet, and
     * clearCompactLayoutCache resets it to null.
     */
    private Boolean cardHeightFlag;
    private GameFragment fragment;
    private PyramidGameCtrl gameCtrl;
    /**
     * Set through setBlocked and cleared again by startGame and resumeGame; it blocks interaction
     * the same way animating does.
     */
    private boolean locked;
    /**
     * The first card of a pending pair, or null when nothing is selected; clearInvalidSelection
     * drops it once it can no longer be removed.
     */
    private CardView selectedCard;
    /**
     * Gate for refreshScreen; stopGame clears it, so refreshes that are still queued become
     * no-ops.
     */
    private boolean started;

    /**
     * Finishes the slide of one floating zone by recycling it. Only the listener built with
     * removeCard set to true updates the score and schedules the refresh, so a two-card move does
     * that once, not twice.
     */
    private static final class MoveAnimationListener implements Animation.AnimationListener {
        private WeakReference<CardView> cardRef;
        private WeakReference<MoveZone> zoneRef;
        private WeakReference<PyramidGamePresenter> presenterRef;
        private boolean removeCard;

        MoveAnimationListener(PyramidGamePresenter presenter, MoveZone zone2, CardView card, boolean removePileCard) {
            this.zoneRef = new WeakReference(zone2);
            this.presenterRef = new WeakReference(presenter);
            this.removeCard = removePileCard;
            this.cardRef = new WeakReference(card);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            CardView card = this.cardRef.get();
            MoveZone zone = this.zoneRef.get();
            PyramidGamePresenter presenter = this.presenterRef.get();
            // If any of the referents has been collected, nothing runs, not even the recycle.
            if (presenter != null && card != null && zone != null) {
                zone.recycle();
                if (this.removeCard) {
                    presenter.updateScore();
                    // The refresh that clears animating and redraws the board runs 100 ms later on
                    // the main handler, not inside the animation callback.
                    presenter.getActivity().getMainHandler().postDelayed(new RefreshRunnable(presenter), 100);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }

    /**
     * Measures where the floating copies start and where the pack zone sits, then starts one or
     * two 200 ms slides. It is posted to the main handler by animateMove, not called directly.
     */
    private static final class MoveAnimationRunnable implements Runnable {
        private WeakReference<CardView> cardRef;
        private WeakReference<CardView> card1Ref;
        private WeakReference<PyramidGamePresenter> presenterRef;
        private WeakReference<MoveZone> zone1Ref;
        private WeakReference<MoveZone> zoneRef;

        MoveAnimationRunnable(PyramidGamePresenter presenter, MoveZone zone, CardView card, MoveZone zone1, CardView card1) {
            this.presenterRef = new WeakReference(presenter);
            this.zoneRef = new WeakReference(zone);
            this.cardRef = new WeakReference(card);
            this.zone1Ref = new WeakReference(zone1);
            this.card1Ref = new WeakReference(card1);
        }

        @Override
        public void run() {
            CardView card = this.cardRef.get();
            MoveZone zone = this.zoneRef.get();
            CardView card1 = this.card1Ref.get();
            MoveZone zone1 = this.zone1Ref.get();
            PyramidGamePresenter presenter = this.presenterRef.get();
            // The second card is optional; it is null when a single card was removed without a
            // partner.
            if (presenter != null && card != null && zone != null) {
                int[] position0 = ViewUtils.getLocationInCarpet(card);
                int[] position1 = null;
                if (card1 != null) {
                    position1 = ViewUtils.getLocationInCarpet(card1);
                }
                // Target is the pack zone, horizontally placed on the side chosen by the handedness setting
                int[] pileLocation = ViewUtils.getLocationInCarpet(PyramidPackZoneView.findPackZone(presenter.getActivity()));
                // Only the x target is replaced, and y stays the pack zone's own. For example,
                // with a 1080 px screen, 4 dp equal to 12 px, 16 px of carpet padding and a 120 px
                // card width, left-handed mode gives 1080 - 12 - 16 - 120 = 932; the other mode
                // gives 12 + 16 = 28.
                if (presenter.isLeftHanded()) {
                    pileLocation[0] = (com.valtavik.library.view.ViewUtils.getScreenWidth(presenter.getActivity()) - com.valtavik.library.view.ViewUtils.dpToPx(presenter.getActivity(), 4)) - presenter.getActivity().getResources().getDimensionPixelSize(R.dimen.carpet_padding) - presenter.getActivity().getResources().getDimensionPixelSize(R.dimen.pyramid_card_width);
                } else {
                    pileLocation[0] = com.valtavik.library.view.ViewUtils.dpToPx(presenter.getActivity(), 4) + presenter.getActivity().getResources().getDimensionPixelSize(R.dimen.carpet_padding);
                }
                // Pixel offsets from the card's carpet position to the target; a card at x 400
                // with a target at x 28 gives deltaX = -372.
                float deltaX = (float) (pileLocation[0] - position0[0]);
                float deltaY = (float) (pileLocation[1] - position0[1]);
                // With Animation.RELATIVE_TO_SELF each pixel delta is divided by the
                // moving zone's own size. For example, a 300 px move with a 150 px wide zone gives
                // 2.0.
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, deltaX / ((float) zone.getWidth()), Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, deltaY / ((float) zone.getHeight()));
                translateAnimation.setDuration(200);
                // True marks this zone as the one whose end triggers the score update and the
                // refresh.
                translateAnimation.setAnimationListener(new MoveAnimationListener(presenter, zone, card, true));
                zone.startAnimation(translateAnimation);
                // The partner card slides to the same target, so both copies end up together at
                // the pack zone.
                if (position1 != null && zone1 != null) {
                    float deltaX1 = (float) (pileLocation[0] - position1[0]);
                    float deltaY1 = (float) (pileLocation[1] - position1[1]);
                    TranslateAnimation translateAnimation1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, deltaX1 / ((float) zone1.getWidth()), Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, deltaY1 / ((float) zone1.getHeight()));
                    translateAnimation1.setDuration(200);
                    // False, so this second slide only recycles its zone and does not score or
                    // refresh a second time.
                    translateAnimation1.setAnimationListener(new MoveAnimationListener(presenter, zone1, card1, false));
                    zone1.startAnimation(translateAnimation1);
                }
            }
        }
    }

    /**
     * Refreshes the screen later without keeping the presenter alive; it does nothing once the
     * presenter has been collected.
     */
    private static final class RefreshRunnable implements Runnable {
        private WeakReference<PyramidGamePresenter> presenterRef;

        RefreshRunnable(PyramidGamePresenter presenter) {
            this.presenterRef = new WeakReference(presenter);
        }

        @Override
        public void run() {
            PyramidGamePresenter presenter = this.presenterRef.get();
            if (presenter != null) {
                presenter.refreshScreen(false);
            }
        }
    }

    /**
     * Nothing is shown at construction; refreshScreen stays a no-op until startGame or resumeGame
     * sets started.
     */
    public PyramidGamePresenter(GameFragment fragment, PyramidGameCtrl gameCtrl) {
        this.fragment = fragment;
        this.gameCtrl = gameCtrl;
    }

    @Override
    public AbstractSolitaireActivity getActivity() {
        return (AbstractSolitaireActivity) this.fragment.getActivity();
    }

    @Override
    public int getLayoutId() {
        return R.layout.ingame_pyramid;
    }

    /**
     * Starts a fresh deal. The flags are set and the deal happens before any layout or refresh,
     * because those steps read the controller's snapshot and refreshScreen needs started to be
     * true.
     */
    @Override
    public void startGame() {
        getActivity().dismissDialog();
        AppUtils.logCrashKey("GameStarted", IngameController.getTrackingName(this.gameCtrl));
        this.started = true;
        this.locked = false;
        this.gameCtrl.deal();
        IngameController.setupBoard(getActivity());
        PyramidPackZoneView.findPackZone(getActivity()).layoutZones(isLeftHanded(), this.gameCtrl.getGameRules().getNumPyramidOpen());
        PyramidGridView.findGridView(getActivity()).layoutLines(isLeftHanded());
        IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
        scoreView.updateTextColors();
        // Battle games set up the battle end panel and other games set up the normal end panel, so
        // only one of the two is initialised.
        if (this.gameCtrl.isBattle()) {
            BattleEndPanel battleEndPanel = BattleEndPanel.find(getActivity());
            battleEndPanel.init();
        } else {
            EndPanel.fromActivity(getActivity()).initViews(getActivity());
        }
        ActionPanel.find(getActivity()).init();
        // True is passed on to showEnd when the dealt position is already won.
        refreshScreen(true);
        this.fragment.attachAchievementHelper();
    }

    @Override
    public void refreshBattleState() {
        IngameController.showBattleEnd(getActivity(), this.gameCtrl);
    }

    @Override
    public GameFragment getFragment() {
        return this.fragment;
    }

    /**
     * Clearing started first turns any delayed refresh into a no-op; each view is null-checked
     * because the screen may already be torn down.
     */
    @Override
    public void stopGame() {
        this.started = false;
        MoveZone zone = MoveZone.findIn(getActivity());
        if (zone != null) {
            zone.reset();
        }
        IngameScoreView view = IngameScoreView.fromActivity(getActivity());
        if (view != null) {
            view.cancelTimer();
        }
        ActionPanel actionPanel = ActionPanel.find(getActivity());
        if (actionPanel != null) {
            actionPanel.dismissDialogs();
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Rebuilds the board for a game in progress with the same steps as startGame, but without
     * dismissing a dialog or dealing, and it unlocks input only after the first refresh.
     */
    @Override
    public void resumeGame() {
        AppUtils.logCrashKey("GameResumed", IngameController.getTrackingName(this.gameCtrl));
        this.started = true;
        IngameController.setupBoard(getActivity());
        PyramidPackZoneView.findPackZone(getActivity()).layoutZones(isLeftHanded(), this.gameCtrl.getGameRules().getNumPyramidOpen());
        PyramidGridView.findGridView(getActivity()).layoutLines(isLeftHanded());
        IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
        scoreView.updateTextColors();
        if (this.gameCtrl.isBattle()) {
            BattleEndPanel battleEndPanel = BattleEndPanel.find(getActivity());
            battleEndPanel.init();
        } else {
            EndPanel.fromActivity(getActivity()).initViews(getActivity());
        }
        ActionPanel.find(getActivity()).init();
        refreshScreen(true);
        this.locked = false;
        this.fragment.attachAchievementHelper();
    }

    /**
     * There are three paths. With a card already selected, tapping the same card deselects it, and
     * any other card is offered as a pair, with a toast if the pair is refused. With nothing
     * selected, the card is first tried alone, and if that fails it becomes the selection.
     */
    public void onCardClicked(CardView cardView) {
        AbstractSolitaireActivity activity;
        if (this.selectedCard != null) {
            CharSequence str;
            CardView previousCard;
            // Compares the card objects by reference, not by value.
            if (cardView.getCard() == this.selectedCard.getCard()) {
                cardView.setSelected(false);
                ViewUtils.setLightGrayFilter(cardView, false);
                this.selectedCard = null;
                refreshScreen(false);
            } else if (this.gameCtrl.removeCardPair(this.selectedCard.getCard(), cardView.getCard())) {
                // The previous view is kept before the selection is cleared, because animateMove
                // needs its position on screen.
                previousCard = this.selectedCard;
                this.selectedCard.setSelected(false);
                this.selectedCard = null;
                if (shouldAnimateClean()) {
                    animateMove(previousCard, cardView);
                } else {
                    updateScore();
                    refreshScreen(false);
                }
            } else {
                // After a refused pair, selectedCard stays set, so the next tap is paired against
                // it again unless clearInvalidSelection drops it during the refresh below.
                ViewUtils.setLightGrayFilter(cardView, false);
                activity = getActivity();
                // Name of the rank that has to be paired with the selected card
                switch (this.selectedCard.getCard().getFigure().getValue()) {
                    // Each value v names rank 13 - v, so value 4 gives nine and value 12 gives
                    // one; other values leave no rank name.
                    case 1:
                        str = getActivity().getText(R.string.queen);
                        break;
                    case 2:
                        str = getActivity().getText(R.string.jack);
                        break;
                    case 3:
                        str = getActivity().getText(R.string.ten);
                        break;
                    case 4:
                        str = getActivity().getText(R.string.nine);
                        break;
                    case 5:
                        str = getActivity().getText(R.string.eight);
                        break;
                    case 6:
                        str = getActivity().getText(R.string.seven);
                        break;
                    case 7:
                        str = getActivity().getText(R.string.six);
                        break;
                    case 8:
                        str = getActivity().getText(R.string.five);
                        break;
                    case 9:
                        str = getActivity().getText(R.string.four);
                        break;
                    case 10:
                        str = getActivity().getText(R.string.three);
                        break;
                    case 11:
                        str = getActivity().getText(R.string.two);
                        break;
                    case 12:
                        str = getActivity().getText(R.string.one);
                        break;
                    default:
                        str = "";
                        break;
                }
                str = activity.getString(R.string.cannotChooseTheseCards, new Object[]{str});
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
                refreshScreen(false);
            }
        } else if (this.gameCtrl.removeCardPair(cardView.getCard(), null)) {
            this.selectedCard = null;
            if (shouldAnimateClean()) {
                animateMove(cardView, null);
            } else {
                refreshScreen(false);
                updateScore();
            }
        } else {
            // Not removable alone, so the card becomes the pending first half of a pair and is
            // tinted yellow.
            ViewUtils.setYellowFilter(cardView, true);
            this.selectedCard = cardView;
            cardView.setSelected(true);
            refreshScreen(false);
        }
    }

    /**
     * Blocks input, puts floating copies of the removed cards at their current carpet positions,
     * blanks the original views with an empty image, and posts the slide. With a null second view
     * only one copy is made.
     */
    private void animateMove(CardView cardView, CardView cardView1) {
        this.animating = true;
        int[] pos0 = ViewUtils.getLocationInCarpet(cardView);
        CardView card = new CardView(getActivity(), null);
        card.setCard(cardView.getCard(), isCompactLayout());
        int width = getActivity().getResources().getDimensionPixelSize(R.dimen.pyramid_card_width);
        int height = getActivity().getResources().getDimensionPixelSize(R.dimen.pyramid_card_height);
        cardView.setImageResource(R.drawable.empty_img);
        ViewUtils.setLightGrayFilter(cardView, false);
        CarpetView carpetView = (CarpetView) getActivity().findViewById(R.id.CarpetView);
        // The copy is sized with the pyramid card dimensions, not with the view's measured size.
        MoveZone zone = MoveZone.createZone(carpetView, card, width, height, pos0);
        CardView card2 = null;
        MoveZone zone2 = null;
        if (cardView1 != null) {
            int[] pos1 = ViewUtils.getLocationInCarpet(cardView1);
            card2 = new CardView(getActivity(), null);
            card2.setCard(cardView1.getCard(), isCompactLayout());
            zone2 = MoveZone.createZone(carpetView, card2, width, height, pos1);
            cardView1.setImageResource(R.drawable.empty_img);
            ViewUtils.setLightGrayFilter(cardView1, false);
        }
        getActivity().getMainHandler().post(new MoveAnimationRunnable(this, zone, card, zone2, card2));
    }

    /**
     * Passes true as the last argument, where refreshScreen passes false for the same bind call.
     */
    private void updateScore() {
        IngameScoreView.fromActivity(getActivity()).bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
    }

    /**
     * Clears the pyramid cards in the controller and redraws the pack zone. The redraw is animated
     * only when both showAnimations and animatePackZone are on, and the selection is dropped
     * afterwards if it is no longer removable.
     */
    @Override
    public void drawStock() {
        this.gameCtrl.clearPyramidCards();
        PyramidPackZoneView.findPackZone(getActivity()).updateZones(this.gameCtrl.snapshot(), getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("animatePackZone", true));
        updateScore();
        clearInvalidSelection();
    }

    @Override
    public void undo() {
        // The screen is redrawn only when the controller reports that an undo actually happened.
        if (this.gameCtrl.undo()) {
            IngameScoreView.fromActivity(getActivity()).bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
            refreshScreen(false);
        }
    }

    /**
     * A hint with a target set highlights the pack zone's top card. Otherwise, a hint with both
     * position and column set highlights a grid card, and hints with neither are skipped.
     */
    @Override
    public void showHints() {
        for (Hint hint : this.gameCtrl.snapshot().getHints()) {
            if (hint.target != -1) {
                PyramidPackZoneView.findPackZone(getActivity()).refreshTopCard(hint);
            } else if (hint.position != -1 && hint.column != -1) {
                PyramidGridView.findGridView(getActivity()).refreshCard(hint);
            }
        }
        IngameScoreView.fromActivity(getActivity()).bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
    }

    /**
     * Does nothing until started. This is the only place that clears animating, and it redraws
     * every part of the screen from the controller's snapshot. A won game opens the end screen,
     * passing forceScoreRefresh through.
     */
    @Override
    public void refreshScreen(boolean forceScoreRefresh) {
        if (this.started) {
            this.animating = false;
            PyramidPackZoneView.findPackZone(getActivity()).updateZones(this.gameCtrl.snapshot(), false);
            IngameScoreView.fromActivity(getActivity()).bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), false);
            PyramidGridView.findGridView(getActivity()).updateCards(this.gameCtrl.snapshot());
            ActionPanel.find(getActivity()).refreshOptionButton();
            if (this.gameCtrl.snapshot().isWon()) {
                IngameController.showEnd(getActivity(), this.fragment, this.gameCtrl, forceScoreRefresh);
            }
            clearInvalidSelection();
        }
    }

    private void clearInvalidSelection() {
        // A visibility other than 0 (View.VISIBLE) also drops the selection, as does a card the
        // controller no longer allows to be removed.
        if (this.selectedCard != null && (!this.gameCtrl.canRemove(this.selectedCard.getCard()) || this.selectedCard.getVisibility() != 0)) {
            this.selectedCard.setSelected(false);
            ViewUtils.setLightGrayFilter(this.selectedCard, false);
            this.selectedCard = null;
        }
    }

    /**
     * Both preferences default to true; it returns false when the fragment has no activity.
     */
    private boolean shouldAnimateClean() {
        AbstractGameActivity activity = getActivity();
        return activity != null && activity.getBooleanPref("showAnimations", true) && activity.getBooleanPref("PyramidAnimateCleanCards", true);
    }

    /**
     * Defaults to right-handed when the preference is unset or the activity is missing.
     */
    private boolean isLeftHanded() {
        AbstractGameActivity activity = getActivity();
        return activity != null && activity.getBooleanPref("leftHanded", false);
    }

    @Override
    public void setBlocked(boolean blocked) {
        this.locked = blocked;
    }

    @Override
    public boolean isInteractive() {
        // Taps should be ignored while the screen is locked or a removal is still animating.
        return (this.locked || this.animating) ? false : true;
    }

    public PyramidGameCtrl getGameCtrl() {
        return this.gameCtrl;
    }

    @Override
    public boolean isStarted() {
        return this.started;
    }

    @Override
    public boolean tryDropCard(View v, ViewGroup target) {
        return false;
    }

    @Override
    public boolean tryAutoMove() {
        return false;
    }

    @Override
    public void clearCompactLayoutCache() {
        this.cardHeightFlag = null;
    }

    @Override
    public boolean isCompactLayout() {
        if (this.cardHeightFlag == null) {
            this.cardHeightFlag = new Boolean(IngameController.isSmallLayout(getActivity(), R.dimen.card_height));
        }
        return this.cardHeightFlag.booleanValue();
    }

    @Override
    public void showGiveUpDialog() {
        IngameController.showDialog(this);
    }

    @Override
    public boolean canUndo() {
        return this.gameCtrl.canUndo();
    }

    @Override
    public SolitaireGameCtrl getSolitaireGameCtrl() {
        return this.gameCtrl;
    }
}
