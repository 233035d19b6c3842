/*
 * Connects a Canfield game controller to its Android board views. It starts, resumes and stops a
 * game by wiring up the board zones, turns taps, drags and drops into controller moves, and
 * redraws the zones from the controller's snapshot after a change. refreshScreen is the hub:
 * finishMove recycles the move zone and calls it after each successful move, and if the game is
 * not won and auto-end is on, it calls runAutoEnd. runAutoEnd moves one card to the foundations
 * and gets the next refresh from a posted RefreshRunnable or from the animation's end listener.
 * The active, busy and animating flags decide whether refreshes run and whether the board accepts
 * input.
 */
package com.valtavik.solitaire.view;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.valtavik.library.common.AppUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.CanFieldGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A listener for every card interaction.
 */
public final class CardViewListener implements View.OnClickListener, GameScreen {

	/**
	 * Applies the model move only after the slide animation has finished, then recycles the move
	 * zone and refreshes the screen, which can start the next auto-end step. toStock selects
	 * moveSingleCard, columnIndex -1 selects moveCard for the top pack card, and any other index
	 * selects moveCards from that column. The listener and the zone are held through weak
	 * references.
	 */
	private static final class MoveAnimationListener implements Animation.AnimationListener {

		private int columnIndex;
		private WeakReference<CardViewListener> controllerRef;
		private transient Card movedCard;
		private WeakReference<MoveZone> zoneRef;
		private boolean toStock;

		MoveAnimationListener(CardViewListener controller, MoveZone zone, Card card, boolean toStock, int columnIndex) {
			super();
			controllerRef = new WeakReference<CardViewListener>(controller);
			zoneRef = new WeakReference<MoveZone>(zone);
			this.columnIndex = columnIndex;
			this.toStock = toStock;
			movedCard = card;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			CardViewListener controller = controllerRef.get();
			if (controller == null || movedCard == null) {
				return;
			}

			// If the game was stopped while the card was sliding, the model is left untouched and
			// nothing is redrawn.
			if (controller.isStarted()) {
				if (toStock) {
					controller.getCanFieldCtrl().moveSingleCard(movedCard);
				} else if (columnIndex == -1) {
					controller.getCanFieldCtrl().moveCard(movedCard);
				} else {
					controller.getCanFieldCtrl().moveCards(movedCard, columnIndex);
				}
				zoneRef.get().recycle();
				controller.refreshScreen(false);
			}
		}

	}

	/**
	 * Runs on the main handler and builds a slide from the move zone to the final slot that
	 * matches the card's suit. RELATIVE_TO_SELF takes multiples of the view's own size, so the
	 * pixel offsets are divided by the zone's width and height. For example, a slot 300 px to the
	 * right of a zone 150 px wide gives a toXValue of 2.0.
	 */
	private static final class MoveAnimationStarter implements Runnable {

		private int columnIndex;
		private WeakReference<CardViewListener> controllerRef;
		private transient Card movedCard;
		private WeakReference<MoveZone> zoneRef;
		private boolean toStock;

		MoveAnimationStarter(CardViewListener controller, MoveZone zone, Card card, boolean toStock, int columnIndex) {
			super();
			controllerRef = new WeakReference<CardViewListener>(controller);
			zoneRef = new WeakReference<MoveZone>(zone);
			this.columnIndex = columnIndex;
			this.toStock = toStock;
			movedCard = card;
		}

		@Override
		public void run() {
			CardViewListener controller = controllerRef.get();
			MoveZone zone = zoneRef.get();
			if (controller == null || zone == null || movedCard == null) {
				return;
			}

			if (controller.isStarted()) {
				FrameLayout slotLayout =
						FinalSlotsZone.findZone(controller.getActivity()).getSlotLayout(movedCard.getSuit());

				// Both positions are taken in carpet coordinates, so their difference is the
				// distance the zone has to travel.
				int[] zoneLoc = ViewUtils.getLocationInCarpet(zone);
				int[] finalLoc = ViewUtils.getLocationInCarpet(slotLayout);

				float deltaX = finalLoc[0] - zoneLoc[0];
				float deltaY = finalLoc[1] - zoneLoc[1];

				TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
						TranslateAnimation.RELATIVE_TO_SELF, (deltaX / zone.getWidth()), TranslateAnimation.RELATIVE_TO_SELF, 0.0F,
						TranslateAnimation.RELATIVE_TO_SELF, (deltaY / zone.getHeight()));

				// Duration is computed lazily once
				if (controller.animationDuration == 0) {
					controller.animationDuration = computeAnimationDuration();
				}

				anim.setDuration(controller.animationDuration);
				anim.setAnimationListener(new MoveAnimationListener(controller, zone, movedCard, toStock, columnIndex));

				// Blocks input through isInteractive until refreshScreen clears the flag again.
				controller.animating = true;
				zone.startAnimation(anim);
			}
		}
	}

	/**
	 * Posted after an auto-end move that is not animated, so the next refresh and auto-end step
	 * run in a later main-thread message rather than nested inside runAutoEnd.
	 */
	private static final class RefreshRunnable implements Runnable {

		private WeakReference<CardViewListener> controllerRef;

		RefreshRunnable(CardViewListener controller) {
			super();
			controllerRef = new WeakReference<CardViewListener>(controller);
		}

		@Override
		public void run() {
			CardViewListener controller = controllerRef.get();
			if (controller != null) {
				controller.refreshScreen(false);
			}
		}
	}

	/**
	 * Produces names such as "Battle_Ingame_" plus the variant name for battle games, and
	 * "Ingame_" plus the variant name otherwise.
	 */
	private static String buildTrackingName(SolitaireGameCtrl gameCtrl) {
		StringBuilder builder = new StringBuilder();
		builder.append(gameCtrl.isBattle() ? "Battle_" : "");
		builder.append("Ingame_");
		builder.append(IngameController.getVariantName(gameCtrl.getGameRules().getGameType()));
		return builder.toString();
	}

	/**
	 * Slide duration in milliseconds, shared by every auto-end animation; 0 means it has not been
	 * computed yet.
	 */
	private int animationDuration;

	private GameFragment fragment;

	private CanFieldGameCtrl gameCtrl;

	/**
	 * Set by startGame and resumeGame and cleared by stopGame. While it is false, refreshScreen
	 * and both animation callbacks do nothing.
	 */
	private boolean active;

	/**
	 * Set only through setBlocked; isInteractive combines it with animating.
	 */
	private boolean busy;

	/** Prolonged animation */
	private boolean animating;

	/**
	 * Boxed so that null can mean "not measured yet"; clearCompactLayoutCache resets it and
	 * isCompactLayout fills it.
	 */
	private Boolean cardHeightFit;

	/**
	 * Constructor.
	 * 
	 * @param fragment The related game fragment
	 * @param gameCtrl The card game controller.
	 */
	public CardViewListener(GameFragment fragment, CanFieldGameCtrl gameCtrl) {
		this.fragment = fragment;
		this.gameCtrl = gameCtrl;
	}

	/** {@inheritDoc} */
	@Override
	public AbstractSolitaireActivity getActivity() {
		return (AbstractSolitaireActivity) fragment.getActivity();
	}

	/** {@inheritDoc} */
	@Override
	public GameFragment getFragment() {
		return fragment;
	}

	/** {@inheritDoc} */
	@Override
	public int getLayoutId() {
		return R.layout.ingame_canfield;
	}

	/**
	 * Starts the game.
	 */
	@Override
	public void startGame() {
		// The game is marked active and unblocked before dealing, and the cards are dealt before
		// the zones are set up, so the first refresh binds the views to the dealt cards. The zone
		// layouts follow the left-handed preference.
		getActivity().dismissDialog();
		buildTrackingName(gameCtrl);
		AppUtils.logCrashKey("GameStarted", IngameController.getTrackingName(gameCtrl));
		active = true;
		setBlocked(false);

		gameCtrl.deal();

		IngameController.setupBoard(getActivity());
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);
		PackZoneView.findIn(getActivity()).setup(gameCtrl.getGameRules().getNumOpenCards(), isLeftHanded());
		CanFieldFinalSlotsZone.findFinalSlotsZone(getActivity()).applyLayout(isLeftHanded());
		CanfieldStockZoneView.findStockZone(getActivity()).updateLayout(isLeftHanded());
		CardColumnView.setColumnZoneNarrow(getActivity(), isLeftHanded());
		IngameScoreView.fromActivity(getActivity()).updateTextColors();
		
		if(gameCtrl.isBattle()) {
			BattleEndPanel.find(getActivity()).init();
		} else {
			EndPanel.fromActivity((Activity) getActivity()).initViews(getActivity());
		}
		
		ActionPanel.find(getActivity()).init();
		// Passing true draws without score animation and skips the auto-end check on the first
		// frame.
		refreshScreen(true);
		fragment.attachAchievementHelper();
	}

	/**
	 * Stops the game.
	 */
	@Override
	public void stopGame() {
		// Clearing active first turns pending RefreshRunnable and animation callbacks into no-ops.
		// Each view lookup below is null-checked.
		active = false;
		MoveZone zone = MoveZone.findIn(getActivity());
		if (zone != null) {
			zone.reset();
		}
		IngameScoreView helper = IngameScoreView.fromActivity(getActivity());
		if (helper != null) {
			helper.cancelTimer();
		}
		ActionPanel actionPanel = ActionPanel.find(getActivity());
		if (actionPanel != null) {
			actionPanel.dismissDialogs();
		}
		CardTouchListener.clearInstance();
	}

	/**
	 * Continues the game.
	 */
	@Override
	public void resumeGame() {
		// Repeats the startGame wiring without dealing, so the controller's existing state is
		// redrawn. active is set first because refreshScreen returns early while it is false.
		active = true;
		AppUtils.logCrashKey("GameResumed", IngameController.getTrackingName(gameCtrl));
		getActivity().dismissDialog();
		buildTrackingName(gameCtrl);
		IngameController.setupBoard(getActivity());
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);
		ActionPanel.find(getActivity()).init();
		PackZoneView.findIn(getActivity()).setup(gameCtrl.getGameRules().getNumOpenCards(), isLeftHanded());
		CanFieldFinalSlotsZone.findFinalSlotsZone(getActivity()).applyLayout(isLeftHanded());
		CanfieldStockZoneView.findStockZone(getActivity()).updateLayout(isLeftHanded());
		CardColumnView.setColumnZoneNarrow(getActivity(), isLeftHanded());
		IngameScoreView.fromActivity(getActivity()).updateTextColors();
		
		if(gameCtrl.isBattle()) {
			BattleEndPanel.find(getActivity()).init();
		} else {
			EndPanel.fromActivity((Activity) getActivity()).initViews(getActivity());
		}
		refreshScreen(true);
		setBlocked(false);
		fragment.attachAchievementHelper();
	}

	/**
	 * Binds each column model to the column view with the same index, using the list order of the
	 * snapshot.
	 */
	private void computeColumns() {
		List<CardColumn> columns = gameCtrl.snapshot().getColumns();

		int index = 0;
		for (CardColumn cardColumn : columns) {
			CardColumnView colZone = CardColumnView.findColumn(index, getActivity());
			colZone.bindColumn(cardColumn, index);
			index++;
		}
	}

	@Override
	public void onClick(View view) {
		// Only taps on column views act; any other view yields -1 and is ignored. Afterwards only
		// the tapped column and the score are rebound, so no win check or auto-end runs here.
		int index = CardColumnView.findColumnIndex(view);
		if (index != -1) {
			gameCtrl.tapPile(index);

			CardColumnView colZone = CardColumnView.findColumn(index, getActivity());
			List<CardColumn> columns = gameCtrl.snapshot().getColumns();
			colZone.bindColumn(columns.get(index), index);

			IngameScoreView helper = IngameScoreView.fromActivity(getActivity());
			helper.bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), true);
		}
	}

	@Override
	public void drawStock() {
		MoveZone.findIn(getActivity()).release(true);
		gameCtrl.drawStock();
		PackZoneView.findIn(getActivity()).showCards(gameCtrl.snapshot().getStockSize(),
				gameCtrl.snapshot().hasWaste(), gameCtrl.snapshot().getVisibleWaste(),
				gameCtrl.getGameRules().getNumOpenCards(), gameCtrl.snapshot().getRemainingPacks(),
				getActivity().getBooleanPref("showAnimations", true)
						&& getActivity().getBooleanPref("animatePackZone", true));

		IngameScoreView helper = IngameScoreView.fromActivity(getActivity());
		helper.bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), true);
	}

	@Override
	public boolean tryDropCard(View viewFrom, ViewGroup viewTo) {
		if (viewFrom instanceof CardView) {
			MoveZone zone = MoveZone.findIn(getActivity());
			CardView cardView = (CardView) viewFrom;
			Card card = cardView.getCard();
			if (gameCtrl.getGameRules().isAutoPlayCardToFinalSlot()) {
				int columnIndex = CardColumnView.findColumnIndex(viewFrom);
				if (columnIndex == -1) {
					columnIndex = CardColumnView.findColumnIndex(viewTo);
				}
				if (columnIndex != -1) {
					if (gameCtrl.moveCards(card, columnIndex)) {
						finishMove(zone);
						if (isAnimateFinalSlot()) {
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						}
						return true;
					}
				} else if (ViewUtils.isViewInsideCarpet(viewFrom, PackZoneView.packZoneId)
						|| ViewUtils.isViewInsideCarpet(viewTo, PackZoneView.packZoneId)) {
					if (gameCtrl.moveCard(card)) {
						finishMove(zone);
						if (isAnimateFinalSlot()) {
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						}
						return true;
					}
				} else if (ViewUtils.isViewInsideCarpet(viewFrom, CanfieldStockZoneView.STOCK_PILE_ID)
						|| ViewUtils.isViewInsideCarpet(viewTo, CanfieldStockZoneView.STOCK_PILE_ID)) {
					if (gameCtrl.moveSingleCard(card)) {
						finishMove(zone);
						if (isAnimateFinalSlot()) {
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						}
						return true;
					}
				}
			}

			zone.reset();
		}
		return false;
	}

	@Override
	public boolean tryAutoMove() {
		MoveZone zone = MoveZone.findIn(getActivity());
		if (!zone.isEmpty()) {
			if (zone.hasOneCard()) {
				Card card = zone.getFirstCard();
				if (FinalSlotsZone.findZone(getActivity()).matchesSlot(card.getSuit(), zone)
						&& gameCtrl.snapshot().canPlaceOnFoundation(card)) {
					if (zone.isFromStock() && gameCtrl.moveSingleCard(card)) {
						finishMove(zone);
						if (isAnimateFinalSlot()) {
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						}
						return true;
					}
					if (zone.isFromPack() && gameCtrl.moveCard(card)) {
						finishMove(zone);
						if (isAnimateFinalSlot()) {
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						}
						return true;
					}
					// An index of -1 means the cards did not come from a column, so the column
					// move is skipped.
					int index = zone.getIndex();
					if (index != -1 && gameCtrl.moveCards(card, index)) {
						finishMove(zone);
						if (isAnimateFinalSlot()) {
							FinalSlotsZone.findZone(getActivity()).shakeTopCard(card.getSuit());
						}
						return true;
					}
				}
			}

			int index = CardColumnView.findDropColumn(zone, 4, getActivity());
			if (index != -1) {
				if (zone.isFromPack()) {
					if (gameCtrl.placeCard(zone.getFirstCard(), index)) {
						finishMove(zone);
						return true;
					}
				} else if (zone.isFromStock()) {
					if (gameCtrl.moveCardStack(zone.getFirstCard(), index)) {
						finishMove(zone);
						return true;
					}
				} else if (zone.getIndex() != index) {
					if (gameCtrl.moveCardList(zone.getCards(), zone.getIndex(), index)) {
						finishMove(zone);
						return true;
					}
				}
			}
		}
		// Reached on each failing path, including an empty move zone.
		zone.reset();
		return false;
	}

	@Override
	public void undo() {
		// The screen is redrawn only when the controller reports that an undo happened.
		if (gameCtrl.undo()) {
			refreshScreen(false);
		}
	}

	@Override
	public void showHints() {
		// The score is rebound before highlighting. A hint with autoMove 1 marks the top stock
		// card only if it is the same Card object as the hint's card. A column of -1 marks the top
		// pack card. Any other column highlights cards in that column.
		List<Hint> hints = gameCtrl.snapshot().getHints();

		IngameScoreView helper = IngameScoreView.fromActivity(getActivity());
		helper.bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), true);

		for (Hint hint : hints) {
			if (hint.autoMove == 1) {
				CanfieldStockZoneView area = CanfieldStockZoneView.findStockZone(getActivity());
				if (area.getChildCount() > 0) {
					CardView view = (CardView) area.getChildAt(area.getChildCount() - 1);
					if (view.getCard() == hint.card) {
						ViewUtils.setYellowFilter(view, true);
					}
				}
			} else if (hint.column == -1) {
				PackZoneView pack = PackZoneView.findIn(getActivity());
				pack.markTopCard(hint);
			} else {
				CardColumnView colView = CardColumnView.findColumn(hint.column, getActivity());
				colView.highlightCards(hint);
			}
		}
	}

	/**
	 * Shared end of each successful user move: the moved cards leave the move zone and the whole
	 * board is redrawn.
	 */
	private void finishMove(MoveZone zone) {
		zone.recycle();
		refreshScreen(false);
	}

	@Override
	public void refreshScreen(boolean hideAnimation) {
		AbstractSolitaireActivity myActivity = getActivity();
		if (!active || myActivity == null) {
			return;
		}

		// Any refresh ends the animating state that MoveAnimationStarter set.
		animating = false;
		PackZoneView pack = PackZoneView.findIn(myActivity);
		pack.showCards(gameCtrl.snapshot().getStockSize(), gameCtrl.snapshot().hasWaste(),
				gameCtrl.snapshot().getVisibleWaste(), gameCtrl.getGameRules().getNumOpenCards(), gameCtrl.snapshot()
						.getRemainingPacks(), false);

		FinalSlotsZone slotsZone = FinalSlotsZone.findZone(myActivity);
		slotsZone.renderGame(gameCtrl.snapshot());

		IngameScoreView helper = IngameScoreView.fromActivity(myActivity);
		helper.bind(gameCtrl.snapshot(), IngameController.describeGame(gameCtrl, fragment), !hideAnimation);

		CanfieldStockZoneView stockArea = CanfieldStockZoneView.findStockZone(myActivity);
		stockArea.setGameContext(gameCtrl.snapshot());

		computeColumns();

		ActionPanel.find(getActivity()).refreshOptionButton();

		if (gameCtrl.snapshot().isWon()) {
			IngameController.showEnd(myActivity, fragment, gameCtrl, hideAnimation);
			return;
		}

		if (!hideAnimation && isAutoEndEnabled()) {
			runAutoEnd();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void refreshBattleState() {
		AbstractSolitaireActivity myActivity = getActivity();
		SolitaireGameCtrl gameCtrl = this.gameCtrl;

		// Only battle games that have a battle end panel are updated.
		if (!gameCtrl.isBattle() || BattleEndPanel.find(myActivity) == null) {
			return;
		}
		
		BattleEndPanel.find(myActivity).setVisibility(View.VISIBLE);
		BattleEndPanel.find(myActivity).updateResult(gameCtrl.getGameContext());
	}

	/**
	 * Moves at most one card per call. It looks at the top open pack card, then the top stock
	 * card, then each column's top card in order. The next card is handled by the
	 * refreshScreen(false) that follows, either from RefreshRunnable or from the end of the
	 * animation.
	 */
	private void runAutoEnd() {
		if (!gameCtrl.snapshot().isAutoFinishable()) {
			return;
		}
		// The move zone is emptied and the timer stopped on every step once the game can finish by
		// itself.
		MoveZone.findIn(getActivity()).removeAllViews();
		IngameScoreView.fromActivity(getActivity()).cancelTimer();
		List<Card> packCards = gameCtrl.snapshot().getVisibleWaste();
		if (!packCards.isEmpty()) {
			// The last card of the visible waste is the top card that can be played.
			Card card = packCards.get(packCards.size() - 1);
			if (gameCtrl.snapshot().canPlaceOnFoundation(card)) {
				if (isAnimateAutoEnd()) {
					startCardAnimation(card, false, -1);
				} else {
					gameCtrl.moveCard(card);
					getActivity().getMainHandler().post(new RefreshRunnable(this));
				}
				return;
			}
		}
		Card stockCard = gameCtrl.snapshot().getReserveTop();
		if (stockCard != null && gameCtrl.snapshot().canPlaceOnFoundation(stockCard)) {
			if (isAnimateAutoEnd()) {
				startCardAnimation(stockCard, true, -1);
			} else {
				gameCtrl.moveSingleCard(stockCard);
				getActivity().getMainHandler().post(new RefreshRunnable(this));
			}
			return;
		}
		List<CardColumn> columns = gameCtrl.snapshot().getColumns();
		int index = 0;
		// index follows the column's position so that moveCards and the animation know the source
		// column.
		for (CardColumn cardColumn : columns) {
			Card card = cardColumn.getTopCard();
			if (gameCtrl.snapshot().canPlaceOnFoundation(card)) {
				if (isAnimateAutoEnd()) {
					startCardAnimation(card, false, index);
				} else {
					gameCtrl.moveCards(card, index);
					getActivity().getMainHandler().post(new RefreshRunnable(this));
				}
				return;
			}
			index++;
		}
	}

	/**
	 * Finds the move zone that holds the card at its source: the stock for fromStock, the pack for
	 * index -1, otherwise the given column. If no zone is found, nothing moves and the auto-end
	 * chain stops until the next refresh. The animation start is posted to the main handler rather
	 * than run here.
	 */
	private void startCardAnimation(Card card, boolean fromStock, int columnIndex) {
		MoveZone zone = null;
		if (fromStock) {
			CanfieldStockZoneView stockArea = CanfieldStockZoneView.findStockZone(getActivity());
			zone = stockArea.getMoveForTopCard(getActivity(), card);
		} else if (columnIndex == -1) {
			PackZoneView pack = PackZoneView.findIn(getActivity());
			zone = pack.findMatchingZone(getActivity(), card);
		} else {
			CardColumnView col = CardColumnView.findColumn(columnIndex, getActivity());
			zone = col.getTopCardMove(getActivity(), card);
		}

		if (zone == null) {
			return;
		}

		getActivity().getMainHandler()
				.post(new MoveAnimationStarter(this, zone, card, fromStock, columnIndex));
	}

	/**
	 * getMaxCpuFreq returns -1 when no frequency is known. A frequency of 10000 becomes 100, then
	 * ln(100)*100 - 100 = 360.5, minus 190 gives 170.5, and times 1.1 gives 187 ms. The floor of
	 * 60 means any readable frequency gives at least 66 ms; 2000000 gives a negative raw value and
	 * so 66. Exceptions are logged and fall back to 60 ms on API 19 and above, or 100 ms below
	 * that.
	 */
	private static int computeAnimationDuration() {
		try {
			double maxFreq = SolitaireIoUtils.getMaxCpuFreq();

			if (maxFreq != -1) {
				maxFreq /= 100;

				float minMs = 60;
				float maxMs = 190;
				float duration = (float) (Math.log(maxFreq) * 100) - ((int) maxFreq);
				duration = (Math.max(minMs, duration - maxMs)) * 1.1F;
				return (int) duration;
			}

		} catch (Exception ex) {
			Log.e("CardViewListener", "Cannot get default animation", ex);
		}

		if (Build.VERSION.SDK_INT >= 19) {
			return 60;
		}
		return 100;
	}

	/**
	 * Auto-end is on by default.
	 */
	private boolean isAutoEndEnabled() {
		return getActivity().getBooleanPref("AutoEnd", true);
	}

	/**
	 * The master showAnimations switch must be on as well as the specific switch; both default to
	 * on.
	 */
	private boolean isAnimateAutoEnd() {
		return getActivity().getBooleanPref("showAnimations", true)
				&& getActivity().getBooleanPref("AnimateAutoEnd", true);
	}

	/**
	 * Off by default; it changes the pack, final slot, stock and column layouts.
	 */
	private boolean isLeftHanded() {
		return getActivity().getBooleanPref("leftHanded", false);
	}

	/**
	 * Controls the shake of the final slot after a card lands there.
	 */
	private boolean isAnimateFinalSlot() {
		return getActivity().getBooleanPref("showAnimations", true)
				&& getActivity().getBooleanPref("animateOnFinalSlot", true);
	}

	/** {@inheritDoc} */
	@Override
	public void setBlocked(boolean blocked) {
		busy = blocked;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInteractive() {
		// Input is refused while the screen is blocked or an auto-end slide is running.
		return !busy && !animating;
	}

	/**
	 * @return the controller
	 */
	public CanFieldGameCtrl getCanFieldCtrl() {
		return gameCtrl;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isStarted() {
		return active;
	}

	/** {@inheritDoc} */
	@Override
	public void clearCompactLayoutCache() {
		cardHeightFit = null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCompactLayout() {
		// The layout is measured on first use and then cached until clearCompactLayoutCache.
		if (cardHeightFit == null) {
			cardHeightFit = IngameController.isSmallLayout(getActivity(), R.dimen.card_height);
		}

		return cardHeightFit;
	}

	/** {@inheritDoc} */
	@Override
	public void showGiveUpDialog() {
		IngameController.showDialog(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean canUndo() {
		return gameCtrl.canUndo();
	}

	/** {@inheritDoc} */
	@Override
	public SolitaireGameCtrl getSolitaireGameCtrl() {
		return this.gameCtrl;
	}
}
