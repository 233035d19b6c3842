package com.valtavik.solitaire.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.valtavik.library.common.AppUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.FreeCellGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Presenter for a FreeCell game. It binds the FreeCellGameCtrl model to the cells, foundations and
 * columns, handles drops and auto-moves, and plays auto-end one card at a time.
 */
public final class FreeCellPresenter implements View.OnClickListener, GameScreen {

	private FreeCellGameCtrl gameCtrl;
	/** duration of the animation sending a card to its final slot (computed once) */
	private int animDuration;
	/** whether the screen is blocked */
	private boolean blocked;
	private GameFragment fragment;
	/** whether an auto-end animation is running */
	private boolean animating;
	/** to save if game is started! */
	private boolean started;
	/** cached result of {@link #isCompactLayout()} */
	private Boolean compactLayoutCache;

	/**
	 * Constructor.
	 * @param fragment {@link GameFragment} to which the screen will be attached
	 * @param ctrl {@link FreeCellGameCtrl} which will contain game logic
	 */
	public FreeCellPresenter(GameFragment fragment, FreeCellGameCtrl ctrl) {
		super();
		this.fragment = fragment;
		this.gameCtrl = ctrl;
	}

	@Override
	public AbstractSolitaireActivity getActivity() {
		return (AbstractSolitaireActivity) fragment.getActivity();
	}

	@Override
	public int getLayoutId() {
		return R.layout.ingame_freecell;
	}

	/**
	 * To start a game. Must be called after having set the game controller and
	 * after having draw the game screen.
	 */
	@Override
	public void startGame() {
		getActivity().dismissDialog();
		AppUtils.logCrashKey("GameStarted", IngameController.getTrackingName(gameCtrl));
		// Must be set before the refreshScreen(true) below, because refreshScreen returns at once
		// while started is false.
		started = true; // just to ensure it is started!
		setBlocked(false);
		gameCtrl.deal(); // start a new game
		IngameController.setupBoard(getActivity());
		// Listeners reset
		CardTouchListener.clearInstance();
		// The touch listener instance is cleared and rebuilt with this screen, so touches are
		// never routed to the screen of an earlier game.
		CardTouchListener.getInstance(this);
		TempSlotsZone.findTempSlotsZone(getActivity()).applyLayout(isLeftHanded(), gameCtrl.getGameRules().getNumFreeCells());
		FinalSlotsZone.findZone(getActivity()).applyLayout(isLeftHanded());
		FreecellCardColumnView.alignColumnZone(getActivity(), isLeftHanded());
		final IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
		scoreView.updateTextColors();
		if (gameCtrl.isBattle()) {
			final BattleEndPanel battlePanel = BattleEndPanel.find(getActivity());
			battlePanel.init();
		} else
			EndPanel.fromActivity((Activity) getActivity()).initViews(getActivity());
		// call init of action panel in order to init buttons
		ActionPanel.find(getActivity()).init();
		// Passing true draws the board and hands false to the score binding. It never starts
		// auto-end, so a fresh deal is not played out by itself.
		refreshScreen(true);
		fragment.attachAchievementHelper();
	}

	/**
	 * To refresh a battle game.
	 */
	@Override
	public void refreshBattleState() {
		IngameController.showBattleEnd(getActivity(), gameCtrl);
	}

	@Override
	public GameFragment getFragment() {
		return fragment;
	}

	/**
	 * To stop game. Cancel timer and hide all temporary zones.
	 */
	@Override
	public void stopGame() {
		this.started = false;
		final MoveZone moveZone = MoveZone.findIn(getActivity());
		if (moveZone != null) moveZone.reset();
		final IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
		if (scoreView != null) scoreView.cancelTimer();
		final ActionPanel actionPanel = ActionPanel.find(getActivity());
		if (actionPanel != null) actionPanel.dismissDialogs();
		// Reset Listener
		CardTouchListener.clearInstance();
	}

	/**
	 * To check whether a card can be dropped on a column.
	 * 
	 * @param moveCard card which should be the first of the sequence to check
	 * @param columnId select column index
	 * @param sequenceSize move-card maximum sequence size
	 * @return <code>true</code> if card can be dropped on column, else <code>false</code>
	 */
	public boolean isMoveAllowed(Card moveCard, int columnId, int sequenceSize) {
		return gameCtrl.canMoveSequence(moveCard, columnId, sequenceSize);
	}

	/**
	 * To resume general state after an orientation change.
	 */
	@Override
	public void resumeGame() {
		AppUtils.logCrashKey("GameResumed", IngameController.getTrackingName(gameCtrl));
		started = true;
		IngameController.setupBoard(getActivity());
		getActivity().dismissDialog(); // cancels dialog to not leak window
		// Listeners reset
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);
		ActionPanel.find(getActivity()).init();
		TempSlotsZone.findTempSlotsZone(getActivity()).applyLayout(isLeftHanded(), gameCtrl.getGameRules().getNumFreeCells());
		FinalSlotsZone.findZone(getActivity()).applyLayout(isLeftHanded());
		FreecellCardColumnView.alignColumnZone(getActivity(), isLeftHanded());
		final IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
		scoreView.updateTextColors();
		if (gameCtrl.isBattle()) {
			final BattleEndPanel battlePanel = BattleEndPanel.find(getActivity());
			battlePanel.init();
		} else
			EndPanel.fromActivity((Activity) getActivity()).initViews(getActivity());
		refreshScreen(true);
		setBlocked(false);
		fragment.attachAchievementHelper();
	}

	private void refreshColumns() {
		// Column views are looked up by their 0-based position in the snapshot's list, so that
		// list order must match the view indexes.
		int columnId = 0;
		for (final CardColumn column : gameCtrl.snapshot().getColumns()) {
			final CardColumnView columnView = CardColumnView.findColumn(columnId, getActivity());
			columnView.bindColumn(column, columnId);
			columnId++;
		}
	}

	/**
	 * Click on a card: does nothing.
	 * @param view which is clicked (can only be a card)
	 * @see OnClickListener
	 */
	@Override
	public void onClick(View view) {
	}

	@Override
	public boolean tryDropCard(View targetView, ViewGroup targetZone) {
		// Only a CardView can be dropped. Any other view returns false at once, without resetting
		// the move zone.
		final CardView cardView = (CardView) (targetView instanceof CardView ? targetView : null);
		Card card = null;
		if (cardView != null) {
			final MoveZone moveZone = MoveZone.findIn(getActivity());
			card = cardView.getCard();
			if (gameCtrl.getGameRules().isAutoPlayCardToFinalSlot()) {
				int columnId = CardColumnView.findColumnIndex(targetView);
				// If the view under the finger is not inside a column, the surrounding zone is
				// tried as well.
				if (columnId == -1) columnId = CardColumnView.findColumnIndex(targetZone);
				if (columnId != -1) {
					// We're trying to drop a sequence onto a player column!
					final boolean legal = gameCtrl.moveCards(card, columnId);
					if (legal) {
						finishMove(moveZone);
						if (shouldAnimateFinalSlot())
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						return true;
					}
				}
				else if (ViewUtils.isViewInsideCarpet(targetView, TempSlotsZone.tempSlotsId) || ViewUtils.isViewInsideCarpet(targetZone, TempSlotsZone.tempSlotsId)) {
					// We're trying to drop a card onto a free-cell!
					final boolean legal = gameCtrl.moveCardToCell(card);
					if (legal) {
						finishMove(moveZone);
						if (shouldAnimateFinalSlot())
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						return true;
					}
				}
			}
			// Reached when the rules forbid drops, no target is found or the model rejects the
			// move. The dragged cards are always reset here.
			moveZone.reset();
		}
		return false;
	}

	@Override
	public boolean tryAutoMove() {
		boolean legal = false;
		final MoveZone moveZone = MoveZone.findIn(getActivity());
		if (!moveZone.isEmpty()) {
			if (moveZone.hasOneCard()) {
				// Send the card to its final slot if possible
				final Card card = moveZone.getFirstCard();
				// A single card heads for its foundation only when it overlaps the matching suit
				// slot, the final move is not blocked and the model accepts the card.
				if (FinalSlotsZone.findZone(getActivity()).matchesSlot(card.getSuit(), moveZone) && !moveZone.isFromFinalSlots() && gameCtrl.snapshot().canPlaceOnFoundation(card)) {
					if (moveZone.isFromTempSlots()) {
						legal = gameCtrl.moveCardToCell(card);
						if (legal) {
							finishMove(moveZone);
							if (shouldAnimateFinalSlot())
								FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
							return true;
						}
					}
					// Reached when a card from a cell is refused, and for cards taken from a
					// column.
					final int columnId = moveZone.getIndex();
					if (columnId != -1) {
						legal = gameCtrl.moveCards(card, columnId);
						if (legal) {
							finishMove(moveZone);
							if (shouldAnimateFinalSlot())
								FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
							return true;
						}
					}
				} else {
					// We put it in a free cell if possible
					int tempId = -1;
					final TempSlotsZone tempSlotsZone = TempSlotsZone.findTempSlotsZone(getActivity());
					// The first visible slot among indexes 0 to 3 that the card overlaps is taken.
					// Slots set to GONE are never targets.
					for (int slotId = 0; slotId < 4; slotId++)
						if (tempSlotsZone.getSlot(slotId).getVisibility() != View.GONE && ViewUtils.isCardOverlapping(moveZone, tempSlotsZone.getSlot(slotId))) {
							tempId = slotId;
							break;
						}
					// A card already lying in a cell is not moved to another cell.
					if (tempId != -1 && !moveZone.isFromTempSlots()) {
						final int columnId = moveZone.getIndex();
						if (columnId != -1) {
							legal = gameCtrl.moveCardSequence(card, tempId, columnId);
							if (legal) {
								finishMove(moveZone);
								return true;
							}
						}
					}
				}
			}
			// Auto move on column if possible
			int i;
			// Any single-card attempt that failed falls through to here, and so does every
			// multi-card sequence.
			if ((i = CardColumnView.findDropColumn(moveZone, 8, getActivity())) != -1) {
				if (moveZone.isFromTempSlots()) {
					legal = gameCtrl.moveCardToFoundation(moveZone.getFirstCard(), i);
					if (legal) {
						finishMove(moveZone);
						return true;
					}
				}
				else {
					final int columnId = moveZone.getIndex();
					// Dropping a sequence back on the column it came from is no move. It ends in
					// the reset below.
					if (columnId != i) {
						legal = gameCtrl.moveCardList(moveZone.getCards(), columnId, i);
						if (legal) {
							finishMove(moveZone);
							return true;
						}
					}
				}
			}
		}
		// Every path that ends without a legal move resets the move zone.
		moveZone.reset();
		return false;
	}

	@Override
	public void drawStock() {// do nothing
	}

	/**
	 * Undoes the last move, for the undo button.
	 */
	@Override
	public void undo() {
		// The board is redrawn only when an undo actually happened.
		if (gameCtrl.undo())
			refreshScreen(false);
	}

	@Override
	public void showHints() {
		final List<Hint> hints = gameCtrl.snapshot().getHints();
		IngameScoreView.fromActivity(getActivity()).bind(gameCtrl.snapshot(), 
				IngameController.describeGame(gameCtrl, fragment), true);
		for (Hint hint : hints) {
			// Hint on a card lying in a free cell
			if (hint.column == -1) {
				final TempSlotsZone tempSlotsZone = TempSlotsZone.findTempSlotsZone(getActivity());
				// No cell given, so let's move on
				if (hint.target == -1) continue;
				final FrameLayout cellZone = tempSlotsZone.getSlot(hint.target);
				// Highlight the top card of the cell if it is the hinted one
				if (cellZone.getChildCount() > 0) {
					final CardView topZoneCard = ((CardView) cellZone.getChildAt(cellZone.getChildCount() - 1));
					// Identity comparison: only the exact card object named by the hint is
					// highlighted.
					if (topZoneCard.getCard() == hint.card)
						ViewUtils.setYellowFilter(topZoneCard, true);
				}
			}
			else {// If not, take a card from a stack!
				final CardColumnView columnView = CardColumnView.findColumn(hint.column, getActivity());
				columnView.highlightCards(hint);
			}
		}
	}

	private void finishMove(final MoveZone moveZone) {
		// Every successful move recycles the move zone and redraws with false, so each move can
		// trigger the next auto-end step.
		moveZone.recycle();
		refreshScreen(false);
	}

	/**
	 * To refresh the entire screen.
	 * 
	 * @param hasToAnimateAutoEnd <code>true</code> if there is auto-end 
	 * 		animation pending, <code>false</code> to just end the game if needed
	 */
	@Override
	public void refreshScreen(final boolean hasToAnimateAutoEnd) {
		// To prevent weird behaviors!
		if (!started) return;
		// This is the only place that clears the flag set by MoveAnimationRunnable. Input stays
		// blocked until an animation end listener calls refreshScreen.
		animating = false;
		// Cells
		final TempSlotsZone tempSlotsZone = TempSlotsZone.findTempSlotsZone(getActivity());
		tempSlotsZone.populate(gameCtrl.snapshot()); // Cells
		// Finals
		FinalSlotsZone.findZone(getActivity()).renderGame(gameCtrl.snapshot()); // Finals
		// Score
		IngameScoreView.fromActivity(getActivity()).bind(gameCtrl.snapshot(), 
				IngameController.describeGame(gameCtrl, fragment), !hasToAnimateAutoEnd);
		refreshColumns(); // Columns
		ActionPanel.find(getActivity()).refreshOptionButton();
		// With hasToAnimateAutoEnd false and auto-end enabled, an unfinished game continues into
		// runAutoEnd. That loops move, refresh, runAutoEnd until canAutoEnd fails or the game is
		// over.
		if (gameCtrl.snapshot().isWon())
			IngameController.showEnd(getActivity(), fragment, gameCtrl, hasToAnimateAutoEnd);
		// If the game is not finished, and if it auto ends, we autoEnd!
		else if (!hasToAnimateAutoEnd && isAutoEndEnabled()) runAutoEnd();
	}

	/**
	 * Moves at most one card per call, free cells first and then columns in list order. Each step
	 * goes back through refreshScreen, which calls this method again.
	 */
	private void runAutoEnd() {
		if (gameCtrl.snapshot().isAutoFinishable()) {
			// The timer is stopped once auto-end takes over.
			IngameScoreView.fromActivity(getActivity()).cancelTimer();
			final MoveZone moveZone = MoveZone.findIn(getActivity());
			// Clean-up the move zone
			moveZone.removeAllViews();
			int i = 0;
			// First check the cards of the free cells
			Card card;
			int slotId = 0;
			for (; slotId < gameCtrl.getGameRules().getNumFreeCells(); slotId++) {
				card = gameCtrl.snapshot().getFreeCell(slotId);
				if (gameCtrl.snapshot().canPlaceOnFoundation(card)) {
					if (!isAutoEndAnimated()) {
						gameCtrl.moveCardToCell(card);
						// The refresh is posted instead of called directly, so each unanimated
						// step returns to the message loop rather than nesting calls.
						getActivity().getMainHandler().post(new RefreshRunnable(this));
						return;
					}
					// With animation on, the model is only changed in AnimationEndListener once
					// the card has arrived.
					animateToTempSlot(card, slotId);
					return;
				}
			}
			i = 0;
			for (final CardColumn column : gameCtrl.snapshot().getColumns()) {
				card = column.getTopCard();
				if (gameCtrl.snapshot().canPlaceOnFoundation(card)) {
					if (!isAutoEndAnimated()) {
						gameCtrl.moveCards(card, i);
						getActivity().getMainHandler().post(new RefreshRunnable(this));
						return;
					}
					animateToColumn(card, i);
					return;
				}
				i++;
			}
		}
	}

	private void animateToTempSlot(Card card, int slotId) {
		// If no move target can be built (or the index is -1), nothing is posted and auto-end
		// stops with the model unchanged.
		final MoveZone zone = slotId == -1 ? null : TempSlotsZone.findTempSlotsZone(getActivity()).findMoveTarget(getActivity(), card, slotId);
		if (zone == null) return;
		getActivity().getMainHandler().post(new MoveAnimationRunnable(this, zone, card, false, slotId));
	}

	private void animateToColumn(Card card, int columnId) {
		final MoveZone zone = columnId == -1 ? null : CardColumnView.findColumn(columnId, getActivity()).getTopCardMove(getActivity(), card);
		if (zone == null) return;
		getActivity().getMainHandler().post(new MoveAnimationRunnable(this, zone, card, true, columnId));
	}

	/*
	 * ************************************************************* Accessors 
	 *     - settings - 
	 * *************************************************************
	 */
	private boolean isAutoEndEnabled() {
		return getActivity().getBooleanPref("AutoEnd", true);
    }

	private boolean isAutoEndAnimated() {
		// Both the global animation setting and the auto-end one must be on. Each defaults to
		// true.
		return getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("AnimateAutoEnd", true);
	}

	private boolean isLeftHanded() {
		return getActivity().getBooleanPref("leftHanded", false);
	}

	private boolean shouldAnimateFinalSlot() {
		// Both the global animation setting and the foundation one must be on. Each defaults to
		// true.
		return getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("animateOnFinalSlot", true);
	}

	@Override
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	@Override
	public boolean isInteractive() {
		// Interaction is refused while blocked or while an auto-end card is flying.
		return !blocked && !animating;
	}

	public FreeCellGameCtrl getGameCtrl() {
		return gameCtrl;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void clearCompactLayoutCache() {
		compactLayoutCache = null;
	}

	@Override
	public boolean isCompactLayout() {
		// Computed on first use and kept until clearCompactLayoutCache resets it.
		if (compactLayoutCache == null)
			compactLayoutCache = IngameController.isSmallLayout(getActivity(), R.dimen.card_height);
		return compactLayoutCache;
	}

	@Override
	public void showGiveUpDialog() {
		IngameController.showDialog(this);
	}

	@Override
	public boolean canUndo() {
		return gameCtrl.canUndo();
	}

	@Override
	public SolitaireGameCtrl getSolitaireGameCtrl() {
		return gameCtrl;
	}

	/**
	 * Internal class to wait a card animation to end if any before refreshing from model.
	 */
	private static final class AnimationEndListener implements Animation.AnimationListener {

		private WeakReference<FreeCellPresenter> screenRef;
		private WeakReference<MoveZone> zoneRef;
		private int index;
		private transient Card card;
		private boolean toColumn;

		AnimationEndListener(FreeCellPresenter screen, MoveZone zone, Card card, boolean toColumn, int index) {
			super();
			this.screenRef = new WeakReference<FreeCellPresenter>(screen);
			this.zoneRef = new WeakReference<MoveZone>(zone);
			this.index = index;
			this.toColumn = toColumn;
			this.card = card;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			final FreeCellPresenter presenter = screenRef.get();
			// If the game was stopped or the presenter collected during the animation, the model
			// is left untouched.
			if (presenter == null || card == null || !presenter.isStarted()) {
				return;
			}
			if (toColumn) presenter.getGameCtrl().moveCards(card, index);
			else presenter.getGameCtrl().moveCardToCell(card);
			zoneRef.get().recycle();
			// Passing false here lets auto-end carry on with the next card.
			presenter.refreshScreen(false);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {// Not used
		}

		@Override
		public void onAnimationStart(Animation animation) {// Not used
		}
	}

	/**
	 * Internal class used to animate a card towards its final slot.
	 */
	private static final class MoveAnimationRunnable implements Runnable {

		private WeakReference<FreeCellPresenter> screenRef;
		private WeakReference<MoveZone> zoneRef;
		private int index;
		private boolean toColumn;
		private transient Card card;

		MoveAnimationRunnable(FreeCellPresenter screen, MoveZone zone, Card card, boolean toColumn, int index) {
			super();
			this.screenRef = new WeakReference<FreeCellPresenter>(screen);
			this.zoneRef = new WeakReference<MoveZone>(zone);
			this.index = index;
			this.toColumn = toColumn;
			this.card = card;
		}

		@Override
		public void run() {
			final FreeCellPresenter presenter = screenRef.get();
			final MoveZone moveZone = zoneRef.get();
			if (presenter == null || moveZone == null || card == null || !presenter.isStarted()) {
				return;
			}
			final FrameLayout finalSlot = FinalSlotsZone.findZone(presenter.getActivity()).getSlotLayout(card.getSuit());
			final int[] cardPos = ViewUtils.getLocationInCarpet(moveZone);
			final int[] finalPos = ViewUtils.getLocationInCarpet(finalSlot);
			// Worked example: zone at (100, 400) and final slot at (300, 50) give an offset of
			// (200, -350). With a 50x70 zone the animation ends at 4.0 widths right and 5.0
			// heights up.
			final float offsetX = finalPos[0] - cardPos[0];
			final float offsetY = finalPos[1] - cardPos[1];
			final TranslateAnimation anim = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 
					offsetX / moveZone.getWidth(),
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 
					offsetY / moveZone.getHeight());
			// 0 means not yet computed. The duration is computed on the first animation and reused
			// afterwards.
			if (presenter.animDuration == 0)
				presenter.animDuration = IngameController.computeAnimationDuration();
			anim.setDuration(presenter.animDuration);
			final AnimationEndListener listener = new AnimationEndListener(presenter, moveZone, card, toColumn, index);
			anim.setAnimationListener(listener);
			// Blocks isInteractive() until refreshScreen runs from the end listener.
			presenter.animating = true; // This will be reset by refreshScreen()
			moveZone.startAnimation(anim);
		}
	}

	/**
	 * Posted refresh that holds the presenter weakly. It does nothing if the presenter was already
	 * collected.
	 */
	private static final class RefreshRunnable implements Runnable {
		private WeakReference<FreeCellPresenter> screenRef;

		RefreshRunnable(FreeCellPresenter screen) {
			super();
			this.screenRef = new WeakReference<FreeCellPresenter>(screen);
		}

		@Override
		public void run() {
			final FreeCellPresenter presenter = screenRef.get();
			if (presenter == null) return;
			presenter.refreshScreen(false);
		}
	}

}
