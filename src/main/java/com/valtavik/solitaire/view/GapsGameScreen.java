package com.valtavik.solitaire.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.valtavik.library.common.AppUtils;
import com.valtavik.library.view.DeviceUtils;
import com.valtavik.solitaire.AbstractSolitaireActivity;
import com.valtavik.solitaire.GameFragment;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.GapsGameCtrl;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.util.CardNames;
import com.valtavik.solitaire.util.ViewUtils;

import java.util.List;

/**
 * This class manages the ingame of a
 * {@link GapsGameCtrl gaps solitaire game}.
 */
public final class GapsGameScreen implements View.OnClickListener, GameScreen {

	private GapsGameCtrl gameCtrl;
	/** whether the screen is blocked */
	private boolean blocked;
	private GameFragment fragment;
	/** whether an animation is running */
	private boolean animating;
	/** to save if game is started! */
	private boolean started;
	/** cached result of {@link #isCompactLayout()} */
	private Boolean compactLayoutCache;
	private boolean tabletLayout;

	/**
	 * Constructor.
	 * 
	 * @param fragment {@link GameFragment} to which the screen will be attached
	 * @param ctrl {@link GapsGameCtrl} which will contain game logic
	 */
	public GapsGameScreen(GameFragment fragment, GapsGameCtrl ctrl) {
		super();
		this.fragment = fragment;
		this.gameCtrl = ctrl;
	}

	@Override
	public AbstractSolitaireActivity getActivity() {
		return (AbstractSolitaireActivity) fragment.getActivity();
	}

	@Override
	public GameFragment getFragment() {
		return fragment;
	}

	@Override
	public int getLayoutId() {
		return R.layout.ingame_gaps;
	}

	/**
	 * To build the game name (as a concatenation of the battle prefix, "Ingame_" and of the game type name).
	 * 
	 * @param ctrl {@link SolitaireGameCtrl} used to get the game family and type
	 * @return constructed name
	 */
	private static String buildGameName(SolitaireGameCtrl ctrl) {
		final StringBuilder builder = new StringBuilder();
		// Game Family name
		builder.append(ctrl.isBattle() ? "Battle_" : "");
		// Base name
		builder.append("Ingame_");
		// Game type name
		builder.append(IngameController.getVariantName(ctrl.getGameRules().getGameType()));
		return builder.toString();
	}

	/**
	 * To start a game. Must be called after having set the game controller and after having draw the game screen.
	 */
	@Override
	public void startGame() {
		final AbstractSolitaireActivity activity = getActivity();
		activity.dismissDialog();
		buildGameName(gameCtrl);
		final String trackingName = IngameController.getTrackingName(gameCtrl);
		AppUtils.logCrashKey("GameStarted", trackingName);
		tabletLayout = DeviceUtils.isTablet(activity);
		// Set before refreshScreen(true) at the end, which returns early while started is false.
		this.started = true; // just to ensure it is started!
		setBlocked(false);
		gameCtrl.deal(); // start a new game
		IngameController.setupBoard(activity);
		// Listeners reset
		CardTouchListener.clearInstance();
		// The touch listener instance is rebuilt around this screen, so touches never reach a
		// previous screen.
		CardTouchListener.getInstance(this);
		final boolean leftHanded = isLeftHanded();
		GapsPackZoneView.findPackZone(activity).setupShuffleButton();
		GapsGridView.findGrid(activity).buildGrid(leftHanded);
		IngameScoreView.fromActivity(activity).updateTextColors();
		if (gameCtrl.isBattle())
			BattleEndPanel.find(activity).init();
		else
			EndPanel.fromActivity((Activity) activity).initViews(activity);
		// call init of action panel in order to init buttons
		ActionPanel.find(activity).init();
		refreshScreen(true);
		fragment.attachAchievementHelper();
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
	 * To resume general state after an orientation change.
	 */
	@Override
	public void resumeGame() {
		this.started = true;
		final AbstractSolitaireActivity activity = getActivity();
		final String trackingName = IngameController.getTrackingName(gameCtrl);
		AppUtils.logCrashKey("GameResumed", trackingName);
		// The snapshot is restored before any view below reads it, so the grid shows the resumed
		// state.
		gameCtrl.snapshot().refreshVisibleWaste();
		activity.dismissDialog(); // cancels dialog to not leak window
		buildGameName(gameCtrl);
		IngameController.setupBoard(activity);
		// Listeners reset
		CardTouchListener.clearInstance();
		CardTouchListener.getInstance(this);
		ActionPanel.find(activity).init();
		final boolean leftHanded = isLeftHanded();
		GapsPackZoneView.findPackZone(activity).setupShuffleButton();
		GapsGridView.findGrid(activity).buildGrid(leftHanded);
		IngameScoreView.fromActivity(activity).updateTextColors();
		if (gameCtrl.isBattle())
			BattleEndPanel.find(activity).init();
		else
			EndPanel.fromActivity((Activity) activity).initViews(activity);
		refreshScreen(true);
		setBlocked(false);
		fragment.attachAchievementHelper();
	}

	/**@see OnClickListener */
	@Override
	public void onClick(View view) {
		// Intentionally does nothing for now
	}

	@Override
	public boolean tryDropCard(View targetView, ViewGroup targetZone) {
		// Dropping cards is not used in this game
		return false;
	}

	@Override
	public void drawStock() {
	}

	@Override
	public boolean tryAutoMove() {
		return false;
	}

	public boolean tryMove(CardView fromView, int columnId, int positionId) {
		final AbstractSolitaireActivity activity = getActivity();
		// The activity is null once the fragment is detached. The model is not touched then.
		if (activity == null) return false;
		if (fromView == null || fromView.getCard() == null) {
			// A missing card or card view is reported with the same code as "select a card".
			showMoveError(activity, -5006, columnId, positionId);
			return false;
		}
		// 0 means the move is legal. Any other value is an error code turned into a message by
		// showMoveError.
		final int errorCode = gameCtrl.findGap(fromView.getCard(), columnId, positionId);
		// if the move could be played, do it!
		if (errorCode == 0) {
			gameCtrl.moveCardToGap(fromView.getCard(), columnId, positionId);
			refreshScreen(false);
			// Rows of the grid are indexed by columnId and cards within a row by positionId.
			// Either lookup may return null, and then no shake is played.
			if (gameCtrl.snapshot().isSequenceBuilt(columnId, positionId)) {	// Shake the placed card
				final GapsGridView gridView = GapsGridView.findGrid(activity);
				final ViewGroup topRow = (ViewGroup) gridView.getChildAt(columnId);
				if (topRow != null) {
					final View topCard = topRow.getChildAt(positionId);
					if (topCard != null) {
						final Animation anim = AnimationUtils.loadAnimation(gridView.getContext().getApplicationContext(), R.anim.lightshake);
						topCard.startAnimation(anim);
					}
				}
			}
			return true;
		}
		else {// if the move was illegal, print an error message and do nothing
			showMoveError(activity, errorCode, columnId, positionId);
			return false;
		}
	}

	/**
	 * Codes not listed below fall back to the generic error message. For -5002, each allowed card
	 * is appended on its own line.
	 */
	private void showMoveError(Activity activity, int errorCode, int columnId, int positionId) {
		String message;
		switch (errorCode) {
			case -5006 :
				message = activity.getString(R.string.gapsErrorSelectACard);
				break;
			case -5000 :
				message = activity.getString(R.string.gapsErrorNotAGap);
				break;
			case -5002 :
				final StringBuffer buf = new StringBuffer(30);
				for (Card card : gameCtrl.getCardsInRange(columnId, positionId)) {
					buf.append("\n ");
					buf.append(CardNames.getCardName(activity, card));
				}
				message = activity.getString(R.string.gapsErrorAllowedCards, buf.toString());
				break;
			case -5004 :
				message = activity.getString(R.string.gapsErrorOnlyTwoOnFirst);
				break;
			case -5003 :
				message = activity.getString(R.string.gapsErrorCannotMoveBetweenGaps);
				break;
			case -5005 :
				message = activity.getString(R.string.gapsErrorCannotMoveAfterAKing);
				break;
			default :
				message = activity.getString(R.string.gapsErrorUnknown);
		}
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Undoes the last move, for the undo button.
	 */
	@Override
	public void undo() {
		if (gameCtrl.undo())
			refreshScreen(false);
	}

	@Override
	public void showHints() {
		final List<Hint> hints = gameCtrl.snapshot().getHints();
		IngameScoreView.fromActivity(getActivity()).bind(gameCtrl.snapshot(), 
				IngameController.describeGame(gameCtrl, fragment), true);
		// With no hint left and canFinish() true, the shuffle button is shaken as advice. With no
		// hints and canFinish() false, nothing is shown.
		if (hints.isEmpty() && gameCtrl.canFinish()) {
			// No hint left: advise to shuffle
			Toast.makeText(getActivity(), R.string.adviceShouldShuffle, Toast.LENGTH_SHORT).show();
			final GapsPackZoneView packZoneView = GapsPackZoneView.findPackZone(getActivity());
			final View search = packZoneView.findViewById(R.id.shuffle_pack);
			if (search != null) {
				final Animation anim = AnimationUtils.loadAnimation(packZoneView.getContext().getApplicationContext(), R.anim.lightshake);
				search.startAnimation(anim);
			}
		}
		else for (Hint hint : hints) {
			final GapsGridView gridView = GapsGridView.findGrid(getActivity());
			// Get the card to check
			final Card card = hint.card;
			// Get the original position column
			final ViewGroup column = (ViewGroup) gridView.getChildAt(hint.column);
			// getChildAt returns null for an out-of-range index, so a hint pointing outside the
			// grid highlights nothing.
			final CardView cardView = column != null ? (CardView) column.getChildAt(hint.position) : null;
			// if the card is on the screen and not selected, color it to show a hint
			if (cardView != null && cardView.getCard() == card && !cardView.isSelected()) ViewUtils.setYellowFilter(cardView, true);
		}
	}

	/**
	 * To refresh the entire screen.
	 * 
	 * @param hasToAnimateAutoEnd <code>true</code> if there is auto-end 
	 * 		animation pending, <code>false</code> to just end the game if needed
	 */
	@Override
	public void refreshScreen(final boolean hasToAnimateAutoEnd) {
		final AbstractSolitaireActivity activity = getActivity();
		// To prevent weird behaviors!
		if (!started || activity == null) return;
		animating = false; // reset to false, as animation should be over if
							// pending
		IngameScoreView.fromActivity(activity).bind(gameCtrl.snapshot(), 
				IngameController.describeGame(gameCtrl, fragment), !hasToAnimateAutoEnd);
		final GapsPackZoneView packZoneView = GapsPackZoneView.findPackZone(activity);
		packZoneView.setShuffleCount(gameCtrl.snapshot().getShuffleCount());
		GapsGridView.findGrid(activity).renderGrid(gameCtrl.snapshot());
		ActionPanel.find(getActivity()).refreshOptionButton();
		if (gameCtrl.snapshot().isWon())
			IngameController.showEnd(activity, fragment, gameCtrl, hasToAnimateAutoEnd);
		// If the game is not finished, and if it auto ends, we autoEnd!
		else if (!hasToAnimateAutoEnd && isAutoEndEnabled()) autoEnd();
	}

	/**
	 * To renounce to find a combination, shuffle the pack.
	 */
	public void shufflePack() {
		// Shuffling only happens while canFinish() is true. Otherwise the pack is left as it is.
		if (gameCtrl.canFinish()) {
			gameCtrl.resetGame();
			refreshScreen(false);
		}
	}

	/**
	 * To refresh a battle game with battle information.
	 */
	@Override
	public void refreshBattleState() {
		final AbstractSolitaireActivity activity = getActivity();
		final SolitaireGameCtrl gameCtrl = getSolitaireGameCtrl();
		if (gameCtrl.isBattle() && BattleEndPanel.find(activity) != null) {
			BattleEndPanel.find(activity).setVisibility(View.VISIBLE);
			BattleEndPanel.find(activity).updateResult(gameCtrl.getGameContext());
		}
	}

	private void autoEnd() {
		gameCtrl.snapshot().isAutoFinishable();
	}

	/*
	 * ************************************************************* Accessors 
	 *     - settings - 
	 * *************************************************************
	 */
	private boolean isAutoEndEnabled() {
		return getActivity().getBooleanPref("AutoEnd", true);
    }

	private boolean isLeftHanded() {
		return getActivity().getBooleanPref("leftHanded", false);
	}

	@Override
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	@Override
	public boolean isInteractive() {
		return !blocked && !animating;
	}

	public GapsGameCtrl getGameCtrl() {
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
		// Compact on anything that is not a large screen. The result is kept until
		// clearCompactLayoutCache.
		if (compactLayoutCache == null)
			compactLayoutCache = !DeviceUtils.isLargeScreen(getActivity());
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

}
