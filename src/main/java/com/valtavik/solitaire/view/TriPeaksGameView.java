/*
 * Shows a TriPeaks game held by TriPeaksGameCtrl: it binds the controller's snapshot to the pack
 * zone, the peak grid, the score view and the end and action panels. moveCard asks the controller
 * to take a card; when animations are on, it blanks the tapped card and places a copy in a
 * MoveZone at the same spot. StartMoveAnimationRunnable then slides that zone to the pack in 200
 * ms, and MoveAnimationListener recycles it and updates the score and screen. drawStock clears the
 * peak and updates the pack, and refreshScreen repaints everything from the snapshot. As in the
 * spider screen, running, animating and locked gate repainting and isInteractive, while dragging
 * and auto-move are not used.
 */
package com.valtavik.solitaire.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.ctrl.TriPeaksGameCtrl;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public final class TriPeaksGameView implements View.OnClickListener, GameScreen {
	private GameFragment	fragment;
	/**
	 * Set by startGame and resumeGame and cleared by stopGame; refreshScreen returns at once while
	 * it is false.
	 */
	private boolean	running;
	/**
	 * Set while a card slides to the pack; refreshScreen clears it, and while it is set
	 * isInteractive returns false.
	 */
	private boolean	animating;
	private boolean	locked;
	private TriPeaksGameCtrl	gameCtrl;

	/**
	 * Holds the isCompactLayout answer; null until first computed or after
	 * clearCompactLayoutCache.
	 */
	private Boolean cachedCardHeight;
	
	/**
	 * Ends a card slide: recycles the move zone and, when unlockOnEnd is set, updates the score
	 * and repaints, which also clears animating.
	 */
	private static final class MoveAnimationListener implements Animation.AnimationListener {
		private WeakReference<MoveZone> zoneRef;
		private WeakReference<TriPeaksGameView> gameRef;
		private WeakReference<CardView> cardRef;

		private boolean unlockOnEnd;

		MoveAnimationListener(TriPeaksGameView gameView, MoveZone zone, CardView cardView) {
			this.zoneRef = new WeakReference<MoveZone>(zone);
			this.gameRef = new WeakReference<TriPeaksGameView>(gameView);
			this.unlockOnEnd = true;
			this.cardRef = new WeakReference<CardView>(cardView);
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			CardView theCard = this.cardRef.get();
			MoveZone moveZone = this.zoneRef.get();
			TriPeaksGameView game = this.gameRef.get();

			// Does nothing if the screen, the card copy or the zone has been collected in the
			// meantime.
			if (game != null && theCard != null && moveZone != null) {
				moveZone.recycle();

				if (this.unlockOnEnd) {
					game.updateScore(true);
					game.refreshScreen(false);
				}
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	/**
	 * Computes the slide of the move zone from the card's carpet position to the pack's target
	 * position and starts it.
	 */
	private static final class StartMoveAnimationRunnable implements Runnable {
		private WeakReference<MoveZone> zoneRef;
		private WeakReference<TriPeaksGameView> gameRef;
		private WeakReference<CardView> cardRef;

		StartMoveAnimationRunnable(TriPeaksGameView gameView, MoveZone zone, CardView cardView) {
			this.gameRef = new WeakReference<TriPeaksGameView>(gameView);
			this.zoneRef = new WeakReference<MoveZone>(zone);
			this.cardRef = new WeakReference<CardView>(cardView);
		}

		public void run() {
			CardView theCard = this.cardRef.get();
			MoveZone moveZone = this.zoneRef.get();
			TriPeaksGameView game = this.gameRef.get();

			if (game != null && theCard != null && moveZone != null) {
				TriPeaksPackZoneView pack = TriPeaksPackZoneView.findPackZone(game.getActivity());

				int[] origin = ViewUtils.getLocationInCarpet(theCard);
				int[] target = TriPeaksPackZoneView.targetPosition(pack, theCard);

				float deltaX = target[0] - origin[0], deltaY = target[1] - origin[1];

				// RELATIVE_TO_SELF values are fractions of the zone's own size, so the pixel
				// deltas are divided by its width and height; for example, a 300 px shift on a 150
				// px wide zone gives 2.0.
				TranslateAnimation slide = new TranslateAnimation(	Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
																	deltaX / moveZone.getWidth(), Animation.RELATIVE_TO_SELF,
																	0, Animation.RELATIVE_TO_SELF, deltaY / moveZone.getHeight());

				// The slide has a fixed 200 ms length, with no preference that changes it.
				slide.setDuration(200);

				slide.setAnimationListener(new MoveAnimationListener(game, moveZone, theCard));
				moveZone.startAnimation(slide);
			}
		}
	}

	/**
	 * Constructs an instance of
	 * @see TriPeaksGameView
	 * 
	 * @param fragment the game fragment to which this game screen is attached
	 * @param gameCtrl the TriPeaks controller associated with this screen
	 */
	public TriPeaksGameView(GameFragment fragment, TriPeaksGameCtrl gameCtrl) {
		this.fragment = fragment;
		this.gameCtrl = gameCtrl;
	}

	@Override
	public AbstractSolitaireActivity getActivity() {
		return (AbstractSolitaireActivity) this.fragment.getActivity();
	}

	@Override
	public int getLayoutId() {
		return R.layout.ingame_tripeaks;
	}

	@Override
	public void startGame() {
		this.getActivity().dismissDialog();
		String gameType = IngameController.getTrackingName(this.gameCtrl);
		AppUtils.logCrashKey("GameStarted", gameType);
		// running must be true before refreshScreen at the end of this method; the controller
		// deals before the board is set up and laid out.
		this.running = true;
		this.locked = false;
		this.gameCtrl.deal();
		IngameController.setupBoard(this.getActivity());

		TriPeaksPackZoneView packZone = TriPeaksPackZoneView.findPackZone(this.getActivity());
		// The pack zone and the grid both follow the left-handed preference, and the grid also
		// takes the classic flag from the snapshot.
		packZone.layoutPackZone(this.isLeftHanded());

		TriPeaksGridView gridView = TriPeaksGridView.findGridView(this.getActivity());
		gridView.layoutGrid(this.isLeftHanded(), this.gameCtrl.snapshot().isClassic());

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

		// newRedeal is true, so a game already won at deal reaches showEnd as a new redeal.
		this.refreshScreen(true);
		this.fragment.attachAchievementHelper();
	}
	
	@Override
	public void refreshBattleState() {
		IngameController.showBattleEnd(this.getActivity(), this.gameCtrl);
	}

	@Override
	public GameFragment getFragment() {
		return this.fragment;
	}

	@Override
	public void stopGame() {
		// Cleared first so that later refreshScreen calls do nothing; each view lookup is
		// null-checked before use.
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
	}

	@Override
	public void resumeGame() {
		// Unlike startGame there is no deal: the board is laid out and repainted from the
		// controller's current snapshot.
		String gameType = IngameController.getTrackingName(this.gameCtrl);
		AppUtils.logCrashKey("GameResumed", gameType);
		this.running = true;
		IngameController.setupBoard(this.getActivity());

		TriPeaksPackZoneView packZone = TriPeaksPackZoneView.findPackZone(this.getActivity());
		packZone.layoutPackZone(this.isLeftHanded());

		TriPeaksGridView gridView = TriPeaksGridView.findGridView(this.getActivity());
		gridView.layoutGrid(this.isLeftHanded(), this.gameCtrl.snapshot().isClassic());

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

		this.refreshScreen(true);

		this.locked = false;
		this.fragment.attachAchievementHelper();
	}

	@Override
	public void onClick(View v) {
		// do nothing
	}

	public void moveCard(CardView theCard) {
		// The controller decides whether the card can be taken; if it refuses, nothing changes on
		// screen.
		boolean success = this.gameCtrl.selectCard(theCard.getCard());

		if (success) {
			AbstractGameActivity activity = this.getActivity();
			// Animates only when the activity exists and showAnimations is on; otherwise the score
			// and screen update at once.
			boolean anim = activity != null
					&& activity.getBooleanPref("showAnimations", true);
			if (anim) {
				this.animating = true;
				int[] origin = ViewUtils.getLocationInCarpet(theCard);
				CardView cardView = new CardView(this.getActivity(), null);
				cardView.setCard(theCard.getCard(), this.isCompactLayout());

				// The copy is sized with the pyramid card dimensions.
				int cardWidth = this.getActivity().getResources().getDimensionPixelSize(R.dimen.pyramid_card_width);
				int cardHeight = this.getActivity().getResources().getDimensionPixelSize(R.dimen.pyramid_card_height);

				// The tapped card is blanked and its gray filter dropped, so only the copy in the
				// move zone appears to move.
				theCard.setImageResource(R.drawable.empty_img);
				ViewUtils.setLightGrayFilter(theCard, false);

				ViewGroup carpet = (ViewGroup) this.getActivity().findViewById(R.id.CarpetView);
				// Puts the copy in a new move zone on the carpet at the tapped card's position;
				// the slide itself runs from a posted task.
				MoveZone zone = MoveZone.createZone(carpet, cardView, cardWidth, cardHeight, origin);

				this.getActivity().getMainHandler().post(new StartMoveAnimationRunnable(this, zone, cardView));
			} else {
				this.updateScore(true);
				this.refreshScreen(false);
			}
		}
	}
	
	private void updateScore(boolean isMove) {
		// isMove is passed straight to the score view's bind.
		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), isMove);
	}

	@Override
	public void drawStock() {
		// Clears the peak in the controller, then redraws the pack from the stock size and visible
		// waste; it animates only when both showAnimations and animatePackZone are on.
		this.gameCtrl.clearPeak();
		
		TriPeaksPackZoneView pack = TriPeaksPackZoneView.findPackZone(this.getActivity());
		pack.updatePackCards(	this.gameCtrl.snapshot().getStockSize(), this.gameCtrl.snapshot().getVisibleWaste(),
								this.getActivity().getBooleanPref("showAnimations", true)
										&& this.getActivity().getBooleanPref("animatePackZone", true));
		this.updateScore(true);
	}

	@Override
	public void undo() {
		// The score is bound with true here, then bound again with false by refreshScreen.
		if (this.gameCtrl.undo()) {
			IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
			scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
			this.refreshScreen(false);
		}
	}

	@Override
	public void showHints() {
		List<Hint> hints = this.gameCtrl.snapshot().getHints();

		// Highlights each hint's card in the grid, then rebinds the score.
		for (Hint hint : hints) {
			TriPeaksGridView gridView = TriPeaksGridView.findGridView(this.getActivity());
			gridView.highlightCard(hint);
		}

		IngameScoreView scoreView = IngameScoreView.fromActivity(this.getActivity());
		scoreView.bind(this.gameCtrl.snapshot(), IngameController.describeGame(this.gameCtrl, this.fragment), true);
	}

	@Override
	public void refreshScreen(boolean newRedeal) {
		if (!this.running) {
			return;
		}

		// Clears animating, then redraws the pack without animation, the score, the grid and the
		// option button; a won game goes to showEnd.
		this.animating = false;
		
		TriPeaksPackZoneView pack = TriPeaksPackZoneView.findPackZone(this.getActivity());
		pack.updatePackCards(this.gameCtrl.snapshot().getStockSize(), this.gameCtrl.snapshot().getVisibleWaste(), false);
		
		this.updateScore(false);
		
		TriPeaksGridView gridView = TriPeaksGridView.findGridView(this.getActivity());
		gridView.updateCards(this.gameCtrl.snapshot());

		ActionPanel actionPanel = ActionPanel.find(this.getActivity());
		actionPanel.refreshOptionButton();

		if (this.gameCtrl.snapshot().isWon()) {
			IngameController.showEnd(this.getActivity(), this.fragment, this.gameCtrl, newRedeal);
		}
	}

	private boolean isLeftHanded() {
		AbstractGameActivity activity = this.getActivity();
		// Returns false when there is no activity.
		return activity != null && activity.getBooleanPref("leftHanded", false);
	}

	@Override
	public void setBlocked(boolean blocked) {
		this.locked = blocked;
	}

	@Override
	public boolean isInteractive() {
		return !this.locked && !this.animating;
	}

	@Override
	public boolean isStarted() {
		return this.running;
	}

	@Override
	public void clearCompactLayoutCache() {
		this.cachedCardHeight = null;
	}
	
	@Override
	public boolean isCompactLayout() {
		if (this.cachedCardHeight == null) {
			// Uses the general card height dimension; the answer is cached until
			// clearCompactLayoutCache.
			this.cachedCardHeight = IngameController.isSmallLayout(this.getActivity(), R.dimen.card_height);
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

	@Override
	public boolean tryDropCard(View dropTarget, ViewGroup parent) {
		// Always false: this screen takes no dropped cards.
		return false;
	}

	@Override
	public boolean tryAutoMove() {
		// Always false: there is no auto-move here.
		return false;
	}
}
