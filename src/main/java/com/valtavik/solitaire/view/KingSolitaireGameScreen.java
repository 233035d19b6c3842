/*
 * Drives the on-screen side of a king solitaire game: it handles start, resume and stop, turns
 * drops and auto-moves of a held card zone into controller moves, and redraws the final slots,
 * score, pack zone and columns from the controller's snapshot. Each successful drop or auto-move
 * ends in cancelMove, which recycles the held zone and calls refreshScreen. refreshScreen then
 * shows the end panel on a win or, for a game already in play, runs one auto-end step. Auto-end
 * moves one card per step, either at once and then posting a refresh, or through a translate
 * animation whose listener applies the move and refreshes, so steps repeat until no card fits. The
 * started, animating and inputBlocked flags decide whether refreshes run and whether input is
 * accepted.
 */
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
import com.valtavik.solitaire.ctrl.KingSolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public final class KingSolitaireGameScreen implements GameScreen, View.OnClickListener {
	private GameFragment fragment;
	private KingSolitaireGameCtrl gameCtrl;
	/**
	 * started gates refreshScreen and the posted runnables; animating is set when a move animation
	 * starts and cleared by refreshScreen; inputBlocked is set through setBlocked and cleared on
	 * start and resume. isInteractive accepts input only when neither of the last two is set.
	 */
	private boolean started, animating, inputBlocked;
	/**
	 * Zero until the first move animation runs; MoveAnimationRunner then stores the computed
	 * duration here and reuses it.
	 */
	private int animDuration;
	/**
	 * Null means not yet computed; isCompactLayout fills it lazily and clearCompactLayoutCache
	 * resets it.
	 */
	private Boolean tallCardsCache;

	public KingSolitaireGameScreen(GameFragment fragment, KingSolitaireGameCtrl gameCtrl) {
		this.fragment = fragment;
		this.gameCtrl = gameCtrl;
	}

	@Override
	public final AbstractSolitaireActivity getActivity() {
		return (AbstractSolitaireActivity) fragment.getActivity();
	}

	@Override
	public final int getLayoutId() {
		return R.layout.ingame_kingsolitaire;
	}

	@Override
	public final void startGame() {
		getActivity().dismissDialog();
		AppUtils.logCrashKey("GameStarted", IngameController.getTrackingName(gameCtrl));
		started = true;
		inputBlocked = false;
		gameCtrl.deal();
		IngameController.setupBoard(getActivity());
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);
		PackZoneView.findIn(getActivity()).setup(gameCtrl.getGameRules().getNumOpenCards(), isLeftHanded());
		ActionPanel.find(getActivity()).refreshOptionButton();
		KingSolitaireFinalSlotsZone.fromActivity(getActivity()).applyLayout(isLeftHanded());
		KingSolitaireCardColumnView.mirrorMargins(getActivity(), isLeftHanded());
		IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
		scoreView.updateTextColors();
		if (gameCtrl.isBattle()) {
			BattleEndPanel battleEndPanel = BattleEndPanel.find(getActivity());
			battleEndPanel.init();
		} else {
			EndPanel.fromActivity((Activity) getActivity()).initViews(getActivity());
		}
		ActionPanel.find(getActivity()).init();
		refreshScreen(true);
		fragment.attachAchievementHelper();
	}

	@Override
	public final void refreshBattleState() {
		IngameController.showBattleEnd(getActivity(), gameCtrl);
	}

	@Override
	public final GameFragment getFragment() {
		return fragment;
	}

	@Override
	public final void stopGame() {
		started = false;
		MoveZone mz = MoveZone.findIn(getActivity());
		if (mz != null) {
			mz.reset();
		}
		IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
		if (scoreView != null) {
			scoreView.cancelTimer();
		}
		ActionPanel actionPanel = ActionPanel.find(getActivity());
		if (actionPanel != null) {
			actionPanel.dismissDialogs();
		}
		CardTouchListener.clearInstance();
	}

	@Override
	public final void resumeGame() {
		AppUtils.logCrashKey("GameResumed", IngameController.getTrackingName(gameCtrl));
		started = true;
		IngameController.setupBoard(getActivity());
		getActivity().dismissDialog();
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);
		ActionPanel.find(getActivity()).init();
		PackZoneView.findIn(getActivity()).setup(gameCtrl.getGameRules().getNumOpenCards(), isLeftHanded());
		KingSolitaireFinalSlotsZone.fromActivity(getActivity()).applyLayout(isLeftHanded());
		KingSolitaireCardColumnView.mirrorMargins(getActivity(), isLeftHanded());
		IngameScoreView scoreView = IngameScoreView.fromActivity(getActivity());
		scoreView.updateTextColors();
		if (gameCtrl.isBattle()) {
			BattleEndPanel battleEndPanel = BattleEndPanel.find(getActivity());
			battleEndPanel.init();
		} else {
			EndPanel.fromActivity((Activity) getActivity()).initViews(getActivity());
		}
		refreshScreen(true);
		inputBlocked = false;
		fragment.attachAchievementHelper();
	}

	/**
	 * Binds the snapshot's columns, in order, to the column views of the same index; i counts the
	 * columns as they are visited.
	 */
	private void refreshColumns() {
		int i = 0;
		for (CardColumn col : gameCtrl.snapshot().getColumns()) {
			KingSolitaireCardColumnView.findInActivity(i, getActivity()).bindColumn(col, i);
			i++;
		}
	}

	@Override
	public final void onClick(View view) {
	}

	@Override
	public final void drawStock() {
		MoveZone.findIn(getActivity()).release(true);
		gameCtrl.drawStock();
		PackZoneView.findIn(getActivity()).showCards(gameCtrl.snapshot().getStockSize(), gameCtrl.snapshot().canDraw(), gameCtrl.snapshot().getVisibleWaste(), gameCtrl.getGameRules().getNumOpenCards(), gameCtrl.snapshot().getRemainingPacks(), getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("animatePackZone", true));
		IngameScoreView.fromActivity(getActivity()).bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), true);
	}

	@Override
	public final boolean tryDropCard(View targetView, ViewGroup dragLayout) {
		View dragView = targetView;
		if (!(dragView instanceof CardView)) {
			return false;
		}
		MoveZone mz = MoveZone.findIn(getActivity());
		Card card = ((CardView) dragView).getCard();
		if (gameCtrl.getGameRules().isAutoPlayCardToFinalSlot()) {
			int column = CardColumnView.findColumnIndex(dragView);
			if (column == -1) {
				column = CardColumnView.findColumnIndex(dragLayout);
			}
			if (column != -1) {
				// Final slot the card lands on: 0 if it fits the first one, else 1
				int slot = !gameCtrl.snapshot().canPlaceOnFoundation(card, 0) ? 1 : 0;
				// The slot is read before the move, since the move changes the snapshot that
				// canPlaceOnFoundation checks.
				if (gameCtrl.moveCards(card, column)) {
					cancelMove(mz);
					if (isFinalSlotAnimated()) {
						KingSolitaireFinalSlotsZone.fromActivity(getActivity()).shakeSlot(card.getSuit(), slot);
					}
					return true;
				}
			} else if (ViewUtils.isViewInsideCarpet(dragView, PackZoneView.packZoneId) || ViewUtils.isViewInsideCarpet(dragLayout, PackZoneView.packZoneId)) {
				int slot = !gameCtrl.snapshot().canPlaceOnFoundation(card, 0) ? 1 : 0;
				if (gameCtrl.moveCard(card)) {
					cancelMove(mz);
					if (isFinalSlotAnimated()) {
						KingSolitaireFinalSlotsZone.fromActivity(getActivity()).shakeSlot(card.getSuit(), slot);
					}
					return true;
				}
			}
		}
		mz.reset();
		return false;
	}

	@Override
	public final boolean tryAutoMove() {
		MoveZone mz = MoveZone.findIn(getActivity());
		if (!mz.isEmpty()) {
			if (mz.hasOneCard()) {
				Card card = mz.getFirstCard();
				if (KingSolitaireFinalSlotsZone.fromActivity(getActivity()).matchesSlot(card
						.getSuit(), mz)
						&& !mz.isFromFinalSlots()) {
					if (gameCtrl.snapshot().canPlaceOnFoundation(card)) {
						int column = mz.getIndex();
						if (column != -1) {
							int slot = !gameCtrl.snapshot().canPlaceOnFoundation(card, 0) ? 1 : 0;
							if (gameCtrl.moveCards(card, column)) {
								cancelMove(mz);
								if (isFinalSlotAnimated()) {
									KingSolitaireFinalSlotsZone.fromActivity(getActivity()).shakeSlot(card.getSuit(), slot);
								}
								return true;
							}
						}
					}
				}
			}
			// findDropColumn returns -1 when no column takes the drop, which skips straight to the
			// reset.
			int column = CardColumnView.findDropColumn(mz, 8, getActivity());
			if (column != -1) {
				// A zone from the pack places a single card. Otherwise the whole stack moves from its
				// source column, and a drop back onto the same column is refused.
				if (mz.isFromPack()) {
					if (gameCtrl.placeCard(mz.getFirstCard(), column)) {
						cancelMove(mz);
						return true;
					}
				} else {
					int columnFrom = mz.getIndex();
					if (columnFrom != column && gameCtrl.moveCardList(mz
							.getCards(), columnFrom, column)) {
						cancelMove(mz);
						return true;
					}
				}
			}
		}
		mz.reset();
		return false;
	}

	@Override
	public final void undo() {
		// The screen is redrawn only when the controller reports an undo; refreshScreen(false) may
		// then also start an auto-end step.
		if (gameCtrl.undo()) {
			refreshScreen(false);
		}
	}

	@Override
	public final void showHints() {
		List<Hint> hints = gameCtrl.snapshot().getHints();
		IngameScoreView.fromActivity(getActivity()).bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), true);
		for (Hint hint : hints) {
			if (hint.column == -1) {
				KingSolitairePackZone.findInActivity(getActivity()).markTopCard(hint);
			} else {
				KingSolitaireCardColumnView.findInActivity(hint.column, getActivity()).highlightCards(hint);
			}
		}
	}

	/**
	 * Recycling before the refresh keeps the held cards from being drawn again alongside the
	 * columns the refresh rebinds.
	 */
	private void cancelMove(MoveZone mz) {
		mz.recycle();
		refreshScreen(false);
	}

	@Override
	public final void refreshScreen(boolean newGame) {
		AbstractSolitaireActivity activity = getActivity();
		if (!(started && activity != null)) {
			return;
		}
		animating = false;
		KingSolitaireFinalSlotsZone.fromActivity(activity).bindGameContext(gameCtrl.snapshot());
		IngameScoreView.fromActivity(activity).bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), !newGame);
		PackZoneView.findIn(activity).showCards(gameCtrl.snapshot().getStockSize(), gameCtrl.snapshot().canDraw(), gameCtrl.snapshot().getVisibleWaste(), gameCtrl.getGameRules().getNumOpenCards(), gameCtrl.snapshot().getRemainingPacks(), false);
		refreshColumns();
		// A win is checked before auto-end, so a finished game shows the end panel; auto-end runs
		// only for a game in play and when the AutoEnd pref is on (default true).
		if (gameCtrl.snapshot().isWon()) {
			IngameController.showEnd(getActivity(), fragment, gameCtrl, newGame);
		} else if (!newGame && isAutoEndEnabled()) {
			runAutoEnd();
		}
	}

	/**
	 * Makes one move per call and returns unless the snapshot reports the game as auto-finishable.
	 * The top waste card is tried on slot 0 then slot 1, then each column's top card in column
	 * order on slot 0 then slot 1; the first fit is moved. Example: a waste top card that fails
	 * slot 0 but fits slot 1 goes through moveToEmpty(card, 1), and the posted refresh calls back
	 * into this method for the next card.
	 */
	private void runAutoEnd() {
		if (!gameCtrl.snapshot().isAutoFinishable()) {
			return;
		}
		IngameScoreView.fromActivity(getActivity()).cancelTimer();
		MoveZone.findIn(getActivity()).removeAllViews();
		List<Card> wasteList = gameCtrl.snapshot().getVisibleWaste();
		if (!wasteList.isEmpty()) {
			Card card = wasteList.get(wasteList.size() - 1);
			if (gameCtrl.snapshot().canPlaceOnFoundation(card, 0)) {
				if (!isAutoEndAnimating()) {
					gameCtrl.moveToEmpty(card, 0);
					// Posting puts the next step in a new message on the main handler instead of
					// calling refreshScreen from inside this method.
					getActivity().getMainHandler().post(new RefreshRunnable(this));
				} else {
					animatePackMove(card, true);
				}
				return;
			}
			if (gameCtrl.snapshot().canPlaceOnFoundation(card, 1)) {
				if (!isAutoEndAnimating()) {
					gameCtrl.moveToEmpty(card, 1);
					getActivity().getMainHandler().post(new RefreshRunnable(this));
				} else {
					animatePackMove(card, false);
				}
				return;
			}
		}
		// col counts the loop's columns so the move and its animation use the same index as the
		// column views.
		int col = 0;
		for (CardColumn column : gameCtrl.snapshot().getColumns()) {
			Card topCard = column.getTopCard();
			if (gameCtrl.snapshot().canPlaceOnFoundation(topCard, 0)) {
				if (!isAutoEndAnimated()) {
					gameCtrl.moveStack(topCard, col, 0);
					getActivity().getMainHandler().post(new RefreshRunnable(this));
				} else {
					animateColumnMove(topCard, col, true);
				}
				return;
			}
			if (gameCtrl.snapshot().canPlaceOnFoundation(topCard, 1)) {
				if (!isAutoEndAnimated()) {
					gameCtrl.moveStack(topCard, col, 1);
					getActivity().getMainHandler().post(new RefreshRunnable(this));
				} else {
					animateColumnMove(topCard, col, false);
				}
				return;
			}
			col++;
		}
	}

	/**
	 * Finds the pack zone's move zone holding the card; with none found, no move or refresh is
	 * made.
	 */
	private void animatePackMove(Card card, boolean useFirstSlot) {
		MoveZone mz = PackZoneView.findIn(getActivity()).findMatchingZone(getActivity(), card);
		if (mz == null) {
			return;
		}
		getActivity().getMainHandler().post(new MoveAnimationRunner(this, mz, card, false, -1, useFirstSlot));
	}

	/**
	 * A column of -1 skips the lookup, which leaves mz null and returns.
	 */
	private void animateColumnMove(Card card, int column, boolean useFirstSlot) {
		MoveZone mz = null;
		if (column != -1) {
			mz = CardColumnView.findColumn(column, getActivity()).getTopCardMove(getActivity(), card);
		}
		if (mz == null) {
			return;
		}
		getActivity().getMainHandler().post(new MoveAnimationRunner(this, mz, card, true, column, useFirstSlot));
	}

	private boolean isAutoEndEnabled() {
		return getActivity().getBooleanPref("AutoEnd", true);
	}

	/**
	 * Both prefs must be on; each defaults to true.
	 */
	private boolean isAutoEndAnimated() {
		return getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("AnimateAutoEnd", true);
	}

	/**
	 * Defaults to false; the value sets the layout of the pack zone, the final slots and the
	 * column margins.
	 */
	private boolean isLeftHanded() {
		return getActivity().getBooleanPref("leftHanded", false);
	}

	private boolean isFinalSlotAnimated() {
		return getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("animateOnFinalSlot", true);
	}

	@Override
	public final void setBlocked(boolean blocked) {
		this.inputBlocked = blocked;
	}

	@Override
	public final boolean isInteractive() {
		return !inputBlocked && !animating;
	}

	public final KingSolitaireGameCtrl getGameCtrl() {
		return gameCtrl;
	}

	@Override
	public final boolean isStarted() {
		return started;
	}

	@Override
	public final void clearCompactLayoutCache() {
		tallCardsCache = null;
	}

	@Override
	public final boolean isCompactLayout() {
		if (tallCardsCache == null) {
			tallCardsCache = IngameController.isSmallLayout(getActivity(), R.dimen.freecell_card_height);
		}
		return tallCardsCache;
	}

	@Override
	public final void showGiveUpDialog() {
		IngameController.showDialog(this);
	}

	private boolean isAutoEndAnimating() {
		return getActivity().getBooleanPref("showAnimations", true) && getActivity().getBooleanPref("AnimateAutoEnd", true);
	}

	@Override
	public final boolean canUndo() {
		return gameCtrl.canUndo();
	}

	@Override
	public final SolitaireGameCtrl getSolitaireGameCtrl() {
		return gameCtrl;
	}

	/**
	 * Holds the screen weakly so a queued refresh does not keep a discarded screen alive; run does
	 * nothing once it is collected.
	 */
	private static final class RefreshRunnable implements Runnable {
		private WeakReference<KingSolitaireGameScreen> screen;

		RefreshRunnable(KingSolitaireGameScreen screen) {
			this.screen = new WeakReference<>(screen);
		}

		@Override
		public final void run() {
			KingSolitaireGameScreen gameScreen = screen.get();
			if (gameScreen != null) {
				gameScreen.refreshScreen(false);
			}
		}
	}

	/**
	 * Animates the held zone to the first or second final slot of the card's suit, chosen by
	 * useFirstSlot, and leaves the move itself to MoveAnimationListener.
	 */
	private static final class MoveAnimationRunner
			implements Runnable {
		private WeakReference<KingSolitaireGameScreen> screen;
		private WeakReference<MoveZone> zone;
		private int column;
		private boolean isColumnMove;
		private transient Card card;
		private boolean useFirstSlot;

		MoveAnimationRunner(KingSolitaireGameScreen screen, MoveZone zone, Card card, boolean isColumnMove, int column, boolean useFirstSlot) {
			this.screen = new WeakReference<>(screen);
			this.zone = new WeakReference<>(zone);
			this.column = column;
			this.isColumnMove = isColumnMove;
			this.card = card;
			this.useFirstSlot = useFirstSlot;
		}

		@Override
		public final void run() {
			KingSolitaireGameScreen gameScreen = screen.get();
			MoveZone moveZone = zone.get();
			// If the screen or zone is gone, or the game is stopped, no animation starts and no
			// move is made.
			if (gameScreen == null || moveZone == null || card == null) {
				return;
			}
			if (!gameScreen.isStarted()) {
				return;
			}
			FrameLayout dest;
			if (useFirstSlot) {
				dest = KingSolitaireFinalSlotsZone.fromActivity(gameScreen
						.getActivity()).getSlotLayout(card.getSuit());
			} else {
				dest = KingSolitaireFinalSlotsZone.fromActivity(gameScreen.getActivity()).getSlotLayout2(card.getSuit());
			}
			int[] startLocation = ViewUtils.getLocationInCarpet(moveZone);
			int[] endLocation = ViewUtils.getLocationInCarpet(dest);
			float deltaX = endLocation[0] - startLocation[0];
			float deltaY = endLocation[1] - startLocation[1];
			// RELATIVE_TO_SELF multiplies each value by the zone's own size, so the pixel offset
			// is divided by it. Example: deltaX 300 with a width of 100 gives 3.0, which moves the
			// zone 300 px.
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, deltaX / moveZone.getWidth(),
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, deltaY / moveZone.getHeight());
			// Duration is computed once and then reused
			if (gameScreen.animDuration == 0) {
				gameScreen.animDuration = IngameController.computeAnimationDuration();
			}
			animation.setDuration(gameScreen.animDuration);
			animation.setAnimationListener(new MoveAnimationListener(gameScreen, moveZone, card, isColumnMove, column, useFirstSlot));
			// Set before the animation starts so isInteractive refuses input until the end refresh
			// clears it.
			gameScreen.animating = true;
			moveZone.startAnimation(animation);
		}
	}

	private static final class MoveAnimationListener implements Animation.AnimationListener {
		private WeakReference<KingSolitaireGameScreen> screen;
		private WeakReference<MoveZone> zone;
		private int column;
		private boolean isColumnMove;
		private transient Card card;
		private boolean useFirstSlot;

		MoveAnimationListener(KingSolitaireGameScreen screen, MoveZone zone, Card card, boolean isColumnMove, int column, boolean useFirstSlot) {
			this.screen = new WeakReference<>(screen);
			this.zone = new WeakReference<>(zone);
			this.column = column;
			this.isColumnMove = isColumnMove;
			this.card = card;
			this.useFirstSlot = useFirstSlot;
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			KingSolitaireGameScreen gameScreen = screen.get();
			if (gameScreen == null || card == null) {
				return;
			}
			if (!gameScreen.isStarted()) {
				return;
			}
			if (column == -1) {
				if (useFirstSlot) {
					gameScreen.getGameCtrl().moveToEmpty(card, 0);
				} else {
					gameScreen.getGameCtrl().moveToEmpty(card, 1);
				}
			} else if (isColumnMove) {
				if (useFirstSlot) {
					gameScreen.getGameCtrl().moveStack(card, column, 0);
				} else {
					gameScreen.getGameCtrl().moveStack(card, column, 1);
				}
			}
			zone.get().recycle();
			// This refresh clears animating and may start the next auto-end step.
			gameScreen.refreshScreen(false);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	}
}
