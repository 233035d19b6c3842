/*
 * Shows a Spider Solitaire game held by SpiderSolitaireGameCtrl: it binds the controller's
 * snapshot to the pack, final slots, ten card columns, score and panels, and runs the deal and
 * move-to-final animations. startGame and resumeGame prepare the board and touch listener, then
 * repaint through refreshScreen. drawStock asks the controller to deal and, with animations on,
 * flies one card per column from the pack; the listener of the last column clears animating and
 * posts AutoMoveRunnable. AutoMoveRunnable then collects the first completed sequence, either by
 * animation or through DelayedMoveToFinalRunnable and ClearAutoMoveRunnable. The running,
 * animating and locked flags gate repainting, the posted tasks and isInteractive.
 */
package com.valtavik.solitaire.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valtavik.library.common.AppUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.SpiderSolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;
import com.valtavik.solitaire.view.animation.RandomCurveAnimation;

import java.lang.ref.WeakReference;
import java.util.List;

public final class SpiderSolitaireGameView implements GameScreen {
	private GameFragment	fragment;
	/**
	 * Set true by startGame and resumeGame and false by stopGame; refreshScreen does nothing while
	 * false, and the posted tasks check it through isStarted.
	 */
	private boolean	running;
	/**
	 * True while dealt cards are flying; cleared by the column 9 deal listener or by
	 * refreshScreen, and it makes isInteractive return false.
	 */
	private boolean	animating;
	/**
	 * Set through setBlocked and cleared at the end of start or resume; like animating, it makes
	 * isInteractive return false.
	 */
	private boolean	locked;
	private SpiderSolitaireGameCtrl	gameCtrl;

	/**
	 * Holds the isCompactLayout answer; null means it has not been computed yet or was cleared by
	 * clearCompactLayoutCache.
	 */
	private Boolean cachedCardHeight;

	/**
	 * Looks through the snapshot for a column holding a complete sequence and sends only the first
	 * one it finds to the final slots.
	 */
	private static final class AutoMoveRunnable implements Runnable {
		/**
		 * A weak reference, so a task still queued on the handler does not keep the screen alive;
		 * if the screen is gone the run does nothing.
		 */
		private WeakReference<SpiderSolitaireGameView> gameRef;

		AutoMoveRunnable(SpiderSolitaireGameView game) {
			this.gameRef = new WeakReference<SpiderSolitaireGameView>(game);
		}

		public final void run() {
			SpiderSolitaireGameView game = this.gameRef.get();
			if (game != null) {
				for (int i = 0; i < 10; ++i) {
					SpiderCardColumnView col = SpiderCardColumnView.findColumn(i, game.getActivity());

					if (game.gameCtrl.snapshot().isCompleteSequence(i)) {
						// Animates only when the showAnimations preference is on and the
						// spiderMoveToFinalAnim mode is not 0; otherwise the suit is collected
						// after the 100 ms delay from scheduleMoveToFinal.
						boolean anim = game.getActivity().getBooleanPref("showAnimations", true)
								&& game.getMoveToFinalAnim() != 0;
						if (anim) {
							col.animateMoveToFinal();
						} else {
							game.scheduleMoveToFinal(i);
						}

						// Stops after the first complete column, so at most one suit moves per
						// run.
						break;
					}
				}
			}
		}
	}

	private static final class ClearAutoMoveRunnable implements Runnable {
		private WeakReference<SpiderSolitaireGameView> gameRef;

		ClearAutoMoveRunnable(SpiderSolitaireGameView game) {
			this.gameRef = new WeakReference<SpiderSolitaireGameView>(game);
		}

		public final void run() {
			SpiderSolitaireGameView game = this.gameRef.get();
			if (game != null && game.isStarted()) {
				// Empties the auto-move zone and repaints, but only while the game is still
				// started, so a task that arrives after stopGame changes nothing.
				ViewGroup autoMoveZone = (ViewGroup) game.getActivity().findViewById(R.id.autoMoveZone);
				autoMoveZone.removeAllViews();
				game.refreshScreen(false);
			}
		}
	}

	/**
	 * One listener per dealt card; column is the index of the column that card flies to.
	 */
	private static final class DealAnimationListener implements Animation.AnimationListener {
		private int column;
		private WeakReference<CardView> cardRef;
		private WeakReference<SpiderSolitaireGameView> gameRef;

		DealAnimationListener(SpiderSolitaireGameView game, CardView card, int iter) {
			this.gameRef = new WeakReference<SpiderSolitaireGameView>(game);
			this.cardRef = new WeakReference<CardView>(card);
			this.column = iter;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			CardView card = this.cardRef.get();
			if (card != null) {
				// The copy was added INVISIBLE at the pack position and only shows once its
				// delayed animation starts, so waiting cards do not pile up on the pack.
				card.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			SpiderSolitaireGameView game = this.gameRef.get();
			CardView card = this.cardRef.get();

			if (game != null && game.isStarted() && card != null) {
				SpiderCardColumnView col = SpiderCardColumnView.findColumn(this.column, game.getActivity());
				// The snapshot already holds the dealt card, because drawStock asked the
				// controller before animating; rebinding the column shows it, and the flying copy
				// is then removed from the carpet.
				col.bindColumn((game.getSpiderGameCtrl().snapshot().getColumns()).get(this.column),
						this.column);
				CarpetView carpet = (CarpetView) game.getActivity().findViewById(R.id.CarpetView);
				carpet.removeView(card);

				// All cards share one duration and their start delays grow with the column index,
				// so the card for column 9 finishes last and marks the end of the deal.
				if (this.column == 9) {
					game.animating = false;
					SpiderPackZoneView pack = SpiderPackZoneView.findPackZone(game.getActivity());
					pack.populatePack(game.gameCtrl.snapshot());
					game.getActivity().getMainHandler().post(new AutoMoveRunnable(game));
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Collects the suit of columnFrom in the controller, then posts a clear-and-repaint of the
	 * auto-move zone; it skips both once the game is stopped.
	 */
	private static final class DelayedMoveToFinalRunnable implements Runnable {
		private WeakReference<SpiderSolitaireGameView> gameRef;
		private int columnFrom;

		DelayedMoveToFinalRunnable(SpiderSolitaireGameView game, int columnFrom) {
			this.gameRef = new WeakReference<SpiderSolitaireGameView>(game);
			this.columnFrom = columnFrom;
		}

		public final void run() {
			SpiderSolitaireGameView game = this.gameRef.get();
			if (game != null && game.isStarted()) {
				game.getSpiderGameCtrl().collectSuit(this.columnFrom);
				game.getActivity().getMainHandler().post(new ClearAutoMoveRunnable(game));
			}
		}
	}

	/**
	 * Starts the animation on the card when it runs, provided the card view still exists.
	 */
	private static final class StartAnimationRunnable implements Runnable {
		private WeakReference<CardView> cardRef;
		private Animation anim;

		StartAnimationRunnable(Animation anim, CardView card) {
			this.anim = anim;
			this.cardRef = new WeakReference<CardView>(card);
		}

		public final void run() {
			CardView card = this.cardRef.get();
			if (card != null && this.anim != null) {
				card.startAnimation(this.anim);
			}
		}
	}

	/**
	 * Constructs an instance of
	 * @see SpiderSolitaireGameView
	 * 
	 * @param fragment the game fragment to which this game screen is attached
	 * @param gameCtrl the spider controller associated with this screen
	 */
	public SpiderSolitaireGameView(GameFragment fragment, SpiderSolitaireGameCtrl gameCtrl) {
		this.fragment = fragment;
		this.gameCtrl = gameCtrl;
	}

	@Override
	public AbstractSolitaireActivity getActivity() {
		return (AbstractSolitaireActivity) this.fragment.getActivity();
	}

	@Override
	public int getLayoutId() {
		return R.layout.ingame_spider;
	}

	@Override
	public void startGame() {
		// running must be true before refreshScreen at the end of this method, since refreshScreen
		// returns early otherwise; the deal also comes before the first repaint.
		this.getActivity().dismissDialog();
		String gameType = IngameController.getTrackingName(this.gameCtrl);
		AppUtils.logCrashKey("GameStarted", gameType);
		IngameController.setupBoard(this.getActivity());
		this.running = true;
		this.locked = false;
		this.gameCtrl.deal();
		boolean leftAligned = this.isLeftHanded();

		// Throws away any earlier touch listener and builds a new one tied to this screen.
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);

		SpiderPackZoneView packZone = SpiderPackZoneView.findPackZone(this.getActivity());
		packZone.setLeftAligned(leftAligned);

		SpiderFinalSlotsZone finalSlotsZone = SpiderFinalSlotsZone.findFinalSlotsZone(this.getActivity());
		finalSlotsZone.setLeftAligned(leftAligned);

		SpiderCardColumnView.alignColumnZone(this.getActivity(), leftAligned);

		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		scoreView.updateTextColors();

		if (this.gameCtrl.isBattle()) {
			BattleEndPanel endPanel = BattleEndPanel.find(this.getActivity());
			endPanel.init();
		} else {
			EndPanel endPanel = EndPanel.fromActivity((Activity) this.getActivity());
			endPanel.initViews(this.getActivity());
		}

		ActionPanel actionPanel = ActionPanel.find(this.getActivity());
		actionPanel.init();

		// newRedeal is true, so the score view gets false as its last argument, and a game already
		// won at deal is passed to showEnd as a new redeal.
		this.refreshScreen(true);
		this.fragment.attachAchievementHelper();
	}

	@Override
	public GameFragment getFragment() {
		return this.fragment;
	}

	@Override
	public void stopGame() {
		// Cleared first so refreshScreen and any queued task become no-ops; the null checks let
		// this run even when the views are not found.
		this.running = false;
		MoveZone move = MoveZone.findIn(this.getActivity());
		if (move != null) {
			move.reset();
		}
		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		if (scoreView != null) {
			scoreView.cancelTimer();
		}
		ActionPanel actionPanel = ActionPanel.find(this.getActivity());
		if (actionPanel != null) {
			actionPanel.dismissDialogs();
		}
		CardTouchListener.clearInstance();
	}

	@Override
	public void resumeGame() {
		this.running = true;
		String gameType = IngameController.getTrackingName(this.gameCtrl);
		AppUtils.logCrashKey("GameResumed", gameType);
		// Asks the snapshot to refresh its visible waste before anything is bound from it.
		this.gameCtrl.snapshot().refreshVisibleWaste();
		IngameController.setupBoard(this.getActivity());
		this.getActivity().dismissDialog();
		boolean leftHanded = this.isLeftHanded();

		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);

		ActionPanel actionPanel = ActionPanel.find(this.getActivity());
		actionPanel.init();

		SpiderPackZoneView packZone = SpiderPackZoneView.findPackZone(this.getActivity());
		packZone.setLeftAligned(leftHanded);

		SpiderFinalSlotsZone finalSlotsZone = SpiderFinalSlotsZone.findFinalSlotsZone(this.getActivity());
		finalSlotsZone.setLeftAligned(leftHanded);

		SpiderCardColumnView.alignColumnZone(this.getActivity(), leftHanded);

		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		scoreView.updateTextColors();

		if (this.gameCtrl.isBattle()) {
			BattleEndPanel endPanel = BattleEndPanel.find(this.getActivity());
			endPanel.init();
		} else {
			EndPanel endPanel = EndPanel.fromActivity((Activity) this.getActivity());
			endPanel.initViews(this.getActivity());
		}

		this.refreshScreen(true);
		// Posted after the repaint so a complete sequence already present in the resumed state
		// gets collected.
		this.getActivity().getMainHandler().post(new AutoMoveRunnable(this));
		this.locked = false;
		this.fragment.attachAchievementHelper();
	}

	private void refreshColumns() {
		// Binds column view i to the snapshot's column i, in list order.
		List<CardColumn> cols = this.gameCtrl.snapshot().getColumns();

		int iter = 0;
		for (CardColumn tl : cols) {
			CardColumnView col = CardColumnView.findColumn(iter, this.getActivity());
			col.bindColumn(tl, iter);
			iter++;
		}
	}

	@Override
	public void onClick(View v) {
		// findColumnIndex gives -1 when the view is not in a column, and then the click is
		// ignored; otherwise only the tapped column and the score are rebound.
		int columnFrom = CardColumnView.findColumnIndex(v);

		if (columnFrom != -1) {
			this.gameCtrl.tapPile(columnFrom);

			CardColumnView col = CardColumnView.findColumn(columnFrom, this.getActivity());
			col.bindColumn((this.gameCtrl.snapshot().getColumns()).get(columnFrom), columnFrom);
			
			IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
			scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
		}
	}

	@Override
	public void drawStock() {
		MoveZone moveZone = MoveZone.findIn(this.getActivity());
		// Releases any cards held in the move zone before the controller deals.
		moveZone.release(true);
		boolean couldDealFullPack = this.gameCtrl.drawStock();
		if (couldDealFullPack) {
			boolean anim = this.getActivity().getBooleanPref("showAnimations", true)
					&& this.getDealAnimMode() != 0;
			if (anim) {
				// Blocks input until the column 9 listener or a refreshScreen clears it.
				this.animating = true;
				for (int iter = 0; iter < 10; ++iter) {
					AbstractSolitaireActivity activity = this.getActivity();

					Card card = (this.gameCtrl.snapshot().getColumns()).get(iter).getTopCard();
					SpiderPackZoneView pack = SpiderPackZoneView.findPackZone(activity);

					int[] origin;
					// Cards fly from the last card still shown in the pack, or from the pack view
					// itself when it has no children; the pack is repopulated only after the deal
					// ends.
					if (pack.getChildCount() == 0) {
						origin = ViewUtils.getLocationInCarpet(pack);
					} else {
						origin = ViewUtils.getLocationInCarpet(pack.getChildAt(pack.getChildCount() - 1));
					}

					CarpetView carpet = (CarpetView) this.getActivity().findViewById(R.id.CarpetView);
					CardView cardView = new CardView(this.getActivity(), null);
					cardView.setTag("actionVIEW");
					cardView.setCard(card, this.isCompactLayout());
					// Hidden until DealAnimationListener.onAnimationStart, because each card
					// starts later than the one before it.
					cardView.setVisibility(View.INVISIBLE);
					int cardHeight = activity.getResources().getDimensionPixelSize(R.dimen.spider_card_height);
					int cardWidth = activity.getResources().getDimensionPixelSize(R.dimen.spider_card_width);
					ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(cardWidth, cardHeight);
					layoutParams.leftMargin = origin[0];
					layoutParams.topMargin = origin[1];
					carpet.addView(cardView, layoutParams);

					SpiderCardColumnView col = SpiderCardColumnView.findColumn(iter, activity);
					int[] target = col.getLastCardBounds();

					// The column view is not rebound until its card lands, so its last card bounds
					// plus the visible top margin give the spot one step below the old top card.
					target[1] += this.getActivity().getResources().getDimensionPixelSize(
							R.dimen.spider_card_visible_margin_top);

					float deltaX = target[0] - origin[0], deltaY = target[1] - origin[1];

					// Example: with deal mode 2, getAnimDuration gives 200 ms, times 0.8 is 160
					// ms, and card i waits i × 160 × 1.2 = 192·i ms, so column 9 starts at 1728
					// ms.
					int duration = this.getDealDuration();
					RandomCurveAnimation slide = new RandomCurveAnimation(duration, deltaX, deltaY);
					slide.setDuration(duration);

					slide.setAnimationListener(new DealAnimationListener(this, cardView, iter));
					activity.getMainHandler().postDelayed(new StartAnimationRunnable(slide, cardView),
							(int) ((iter * duration) * 1.2F));
				}
			} else {
				// Without animation the pack and all ten columns are rebound at once, and the
				// check for completed suits is posted right away.
				SpiderPackZoneView packZone = SpiderPackZoneView.findPackZone(this.getActivity());
				packZone.populatePack(this.gameCtrl.snapshot());
				for (int iter = 0; iter < 10; ++iter) {
					SpiderCardColumnView col = SpiderCardColumnView.findColumn(iter, this.getActivity());
					col.bindColumn((this.gameCtrl.snapshot().getColumns()).get(iter), iter);
				}

				this.getActivity().getMainHandler().post(new AutoMoveRunnable(this));
			}

			IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
			scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
		} else if (!this.gameCtrl.getGameRules().isSpiderAllowToDealOnEmpty() && this.gameCtrl.snapshot().hasEmptyColumn()) {
			Toast.makeText(this.getActivity(), R.string.cannotDealOnEmptyString, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void refreshBattleState() {
		IngameController.showBattleEnd(this.getActivity(), this.gameCtrl);
	}

	private int getDealDuration() {
		int mode = this.getDealAnimMode();
		// Deal flights last 80 % of the mode duration, for example 400 × 0.8 = 320 ms for mode 3.
		return (int) (SpiderSolitaireGameView.getAnimDuration(mode) * 0.8F);
	}

	protected int getMoveDuration() {
		int moveAnim = this.getMoveToFinalAnim();
		return SpiderSolitaireGameView.getAnimDuration(moveAnim);
	}

	/**
	 * Posts the collect step for columnFrom 100 ms later on the main handler.
	 */
	public void scheduleMoveToFinal(int columnFrom) {
		this.getActivity().getMainHandler().postDelayed(new DelayedMoveToFinalRunnable(this, columnFrom),
				100L);
	}

	@Override
	public boolean tryDropCard(View dropTarget, ViewGroup parent) {
		if (dropTarget instanceof CardView) {
			MoveZone move = MoveZone.findIn(this.getActivity());
			move.reset();
		}

		return false;
	}

	@Override
	public boolean tryAutoMove() {
		MoveZone move = MoveZone.findIn(this.getActivity());
		try {
			if (!move.isEmpty()) {
				// Finds which of the 10 columns the moved cards are over, or -1 when none.
				int overColumn = CardColumnView.findDropColumn(move, 10, this.getActivity());
				if (overColumn != -1) {
					int moveFromColumn = move.getIndex();
					// A move is made only between two different columns and only if the controller
					// accepts it; the zone is then recycled, otherwise it falls through to reset.
					if (moveFromColumn != overColumn
							&& this.gameCtrl.moveCardList(move.getCards(), moveFromColumn, overColumn)) {
						move.recycle();
						this.refreshScreen(false);
						// Checks for a completed suit after the move.
						this.getActivity().getMainHandler().post(new AutoMoveRunnable(this));
						return true;
					}
				}
			}
		} catch (Exception e) {
			// Any exception while moving is logged and then handled like a rejected move, with the
			// move zone reset.
			Log.e("SSGameView", "Cannot drop card");
		}

		move.reset();
		return false;
	}

	@Override
	public void undo() {
		if (this.gameCtrl.undo()) {
			this.refreshScreen(false);
		}
	}

	@Override
	public void showHints() {
		List<Hint> hints = this.gameCtrl.snapshot().getHints();

		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		// Binds the score before highlighting, then lights up the cards of each hint in that
		// hint's column.
		scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);

		for (Hint hint : hints) {
			CardColumnView col = CardColumnView.findColumn(hint.column, this.getActivity());
			col.highlightCards(hint);
		}
	}

	@Override
	public void refreshScreen(boolean newRedeal) {
		if (!this.running) {
			return;
		}

		this.animating = false;
		SpiderPackZoneView packZone = SpiderPackZoneView.findPackZone(this.getActivity());
		packZone.populatePack(this.gameCtrl.snapshot());

		SpiderFinalSlotsZone finalSlotsZone = SpiderFinalSlotsZone.findFinalSlotsZone(this.getActivity());
		finalSlotsZone.populateSlots(this.gameCtrl.snapshot());

		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment),
				!newRedeal);

		this.refreshColumns();

		ActionPanel actionPanel = ActionPanel.find(this.getActivity());
		actionPanel.refreshOptionButton();
		if (this.gameCtrl.snapshot().isWon()) {
			IngameController.showEnd(this.getActivity(), this.fragment, this.gameCtrl, newRedeal);
		}

	}

	/**
	 * Maps an animation mode to milliseconds: 2 gives 200 and 3 gives 400; any other value, 0 and
	 * 1 included, gives 100.
	 */
	private static int getAnimDuration(int type) {
		int duration = 100;
		switch (type) {
			case 2:
				duration = 200;
				break;
			case 3:
				duration = 400;
				break;
		}
		return duration;
	}

	private boolean isLeftHanded() {
		return this.getActivity().getBooleanPref("leftHanded", false);
	}

	private int getMoveToFinalAnim() {
		// Mode used both for the move-to-final choice (0 means no animation) and for
		// getMoveDuration; defaults to 2.
		return this.getActivity().getIntPrefWithDefault("spiderMoveToFinalAnim", 2);
	}

	private int getDealAnimMode() {
		// Deal animation mode; 0 turns off the flying deal and other values choose its length
		// through getAnimDuration; defaults to 2.
		return this.getActivity().getIntPrefWithDefault("spiderDealAnim", 2);
	}

	@Override
	public void setBlocked(boolean blocked) {
		this.locked = blocked;
	}

	@Override
	public boolean isInteractive() {
		// Input is accepted only when the screen is neither blocked nor animating.
		return !this.locked && !this.animating;
	}

	/**
	 * Gets the spider game controller associated with this screen
	 * 
	 * @return the spider game controller associated with this screen
	 */
	public SpiderSolitaireGameCtrl getSpiderGameCtrl() {
		return this.gameCtrl;
	}

	/**
	 * Returns <tt>true</tt> if the game associated with this screen has been started
	 * 
	 * @return <tt>true</tt> if the game associated with this screen has been started
	 * @see #startGame()
	 */
	@Override
	public boolean isStarted() {
		return this.running;
	}

	/**
	 * Sets the game associated with this screen as animating
	 * 
	 * @see #refreshScreen(boolean)
	 */
	public void setAnimating() {
		// Stays set until refreshScreen or the end of a deal clears it.
		this.animating = true;
	}

	@Override
	public void clearCompactLayoutCache() {
		this.cachedCardHeight = null;
	}

	@Override
	public boolean isCompactLayout() {
		// Computed once from the spider card height and reused until clearCompactLayoutCache
		// resets it to null.
		if (this.cachedCardHeight == null) {
			this.cachedCardHeight = IngameController.isSmallLayout(this.getActivity(), R.dimen.spider_card_height);
		}
		
		return this.cachedCardHeight.booleanValue();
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
