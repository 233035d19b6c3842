/*
 * Serializable base controller that owns the rules, card package and game context for one game and
 * records player actions as steps. A mutating action first pushes a saved context of the current
 * state onto history, then asks the context to act. On success it advances the timestamp, may run
 * the win bonus check and stores a fresh snapshot; on failure it pops the entry again. start,
 * restart or startBattle must set up rules, package and context before deal. Subclasses swap in
 * their own context, package and saved-state types through the create factory methods.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardDealer;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class SolitaireGameCtrl implements Serializable {

	/**
	 * Value stamped into version by the constructor. Deserialization does not run that
	 * constructor, so a restored controller keeps its stored version, which isCurrentVersion
	 * compares against this.
	 */
	private static int currentVersion = 2;

	private static final long serialVersionUID = 565663802148787839L;

	protected SolitaireGameRules gameRules;
	protected SolitaireGameContext gameContext;
	protected SolitaireCardPackage cardPackage;

	/**
	 * Transient, so undo history is lost when the controller is serialized; getHistory recreates
	 * it empty on demand.
	 */
	private transient LinkedList<SolitaireSavedContext> history;
	/**
	 * Latest snapshot, also transient; getSavedContext rebuilds it when it is null.
	 */
	private transient SolitaireSavedContext savedContext;

	/**
	 * Set by markClean and cleared by restart and startBattle; within this class only isClean
	 * reads it.
	 */
	private boolean clean;
	/**
	 * Counts steps: each successful move, each tapPile and each undo adds one. restart resets it
	 * to 1, and startBattle takes it from the saved context or sets 1.
	 */
	private long timestamp;
	private int version;

	protected String battleGameId;
	protected String battleRoundId;
	protected boolean isBattle;
	protected boolean isReplay;

	public SolitaireGameCtrl() {
		version = currentVersion;
	}

	/**
	 * Creates a fresh package with random seeds and a context with zero retries; timestamp and
	 * history are left as they are.
	 */
	public final void start(SolitaireGameRules rules) {
		cardPackage = createCardPackage();
		cardPackage.randomizeSeeds();

		gameContext = createGameContext(rules, 0);
		gameRules = rules;
	}

	protected SolitaireCardPackage createCardPackage() {
		return new SolitaireCardPackage();
	}

	protected SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new SolitaireGameContext(rules, numRetries);
	}

	/**
	 * Replays the stored deck. The new context's retry count is one more than the old, so
	 * getRemainingMoves shrinks. isReplay makes deal reuse the deck restored here while it is
	 * valid.
	 */
	public final void restart(SolitaireGameRules rules, SolitaireCardPackage pack) {
		gameContext = createGameContext(rules, gameContext.getNumRetries() + 1);
		gameRules = rules;

		cardPackage = pack;
		cardPackage.restoreDeck();

		getHistory().clear();

		timestamp = 1;
		clean = false;

		isReplay = true;
	}

	public final String getBattleGameId() {
		return battleGameId;
	}

	public final String getBattleRoundId() {
		return battleRoundId;
	}

	/**
	 * Joins a battle round with the given package and retry count. When savedContext is given, the
	 * context is restored from it and the timestamp resumes at its ts; otherwise play starts at
	 * timestamp 1.
	 */
	public final void startBattle(String battleGameId, String battleRoundId, SolitaireGameRules rules,
			SolitaireCardPackage pack, SolitaireSavedContext savedContext, int numRetries) {
		gameContext = createGameContext(rules, numRetries);
		gameRules = rules;

		cardPackage = pack;

		this.battleGameId = battleGameId;
		this.battleRoundId = battleRoundId;

		clean = false;
		isBattle = true;

		if (savedContext != null) {
			gameContext.restoreSavedContext(savedContext);
			timestamp = savedContext.ts;
		} else {
			timestamp = 1;
		}
	}

	/**
	 * Returns -1 when retries are unlimited, else allowed minus used, floored at zero: 3 allowed
	 * with 1 used gives 2, and with 5 used gives 0.
	 */
	public final int getRemainingMoves() {
		if (gameRules.getNumAllowedRetries() == -1)
			return -1;

		return Math.max(0, (gameRules.getNumAllowedRetries() - gameContext.getNumRetries()));
	}

	public final boolean isBattle() {
		return isBattle;
	}

	/**
	 * Builds a dotted key: the card seed, then the winnable seed and index when the context
	 * reports it actually winnable, then the game type. Seed 42 yields 42 and the type, or 42,
	 * winnable seed, index and type, joined by dots.
	 */
	public final String getGameKey() {
		String gameKey = "" + cardPackage.getCardSeed();

		if (gameContext.isActuallyWinnable()) {
			gameKey += "." + cardPackage.getCardWinnableSeed() + "." + cardPackage.getCardWinnableIndex();
		}

		gameKey += "." + gameRules.getGameType();

		return gameKey;
	}

	public void deal() {
		// Replays and battles reuse the given deck unless it is not valid
		if (isReplay || isBattle) {
			if (!cardPackage.isDeckValid()) {
				if (gameRules.isWinnable()) {
					CardDealer.deal(cardPackage);
				} else {
					cardPackage.resetDeck();
					cardPackage.shuffleDeck();
				}
			}
		} else {
			// A new game always gets a fresh deck: winnable rules go through CardDealer, others
			// get a reset and shuffle.
			if (gameRules.isWinnable()) {
				CardDealer.deal(cardPackage);
			} else {
				cardPackage.resetDeck();
				cardPackage.shuffleDeck();
			}
		}

		// Backs up the dealt deck so a later restart can restore the same order.
		cardPackage.backupDeck();

		gameContext.dealCardPack(cardPackage);

		// This snapshot is what getSavedContext returns until the first recorded step.
		saveSnapshot();
	}

	public SolitaireCardPackage getCardPackage() {
		return cardPackage;
	}

	/**
	 * Created lazily because the field is transient and comes back null after deserialization.
	 */
	protected final LinkedList<SolitaireSavedContext> getHistory() {
		if (history == null) {
			history = new LinkedList<SolitaireSavedContext>();
		}

		return history;
	}

	public SolitaireGameContext getGameContext() {
		return gameContext;
	}

	public final boolean isSolved() {
		return gameContext.isActuallyWinnable();
	}

	/**
	 * A rejected draw pops the entry pushed just before, keeping history equal to the states
	 * before successful steps.
	 */
	public final boolean drawStock() {
		pushState();

		if (gameContext.drawCards()) {
			incrementTimestamp();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean moveCard(Card first) {
		pushState();

		if (gameContext.moveWasteToFoundation(first)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean moveCards(Card first, int targetIndex) {
		pushState();

		// Column-to-foundation move; runs the win bonus check on success, while the
		// waste-to-column, column-to-column and foundation-to-column moves do not.
		if (gameContext.moveColumnToFoundation(first, targetIndex)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean placeCard(Card first, int index) {
		pushState();

		if (gameContext.moveWasteToColumn(first, index)) {
			incrementTimestamp();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean moveCardList(List<Card> first, int from, int to) {
		pushState();

		if (gameContext.moveStackBetweenColumns(first, from, to)) {
			incrementTimestamp();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	/**
	 * Not final so a subclass can replace it; FreeCell returns false instead.
	 */
	public boolean moveToSlot(Card first, int index) {
		pushState();

		if (gameContext.moveFoundationToColumn(first, index)) {
			incrementTimestamp();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	/**
	 * Always records a step with no success check: the entry stays in history and the timestamp
	 * advances whatever awardReveal does.
	 */
	public final void tapPile(int index) {
		pushState();

		gameContext.awardReveal(index);

		incrementTimestamp();
		saveSnapshot();
	}

	public final boolean undo() {
		// A negative undo limit means unlimited undos
		if (getGameRules().getNumUndos() < 0 || gameContext.getNumUndos() < getGameRules().getNumUndos()) {
			if (canUndo()) {
				// Restores the most recent pre-move state and consumes its entry. The timestamp
				// still advances rather than returning to the restored entry's value.
				gameContext.restoreSavedContext(getHistory().removeLast());

				incrementTimestamp();
				saveSnapshot();
				return true;
			}
		}

		return false;
	}

	protected final void pushState() {
		getHistory().addLast(historyEntry());
	}

	/**
	 * Base version wraps this.gameContext with the current timestamp. saved is true from
	 * saveSnapshot and getSavedContext and false for history entries.
	 */
	protected SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		return new SolitaireSavedContext(this.gameContext, timestamp, saved);
	}

	public final void saveSnapshot() {
		savedContext = createSavedContext(gameContext, true);
	}

	private SolitaireSavedContext historyEntry() {
		return createSavedContext(gameContext, false);
	}

	public final SolitaireSavedContext getSavedContext() {
		if (savedContext == null) {
			savedContext = createSavedContext(gameContext, true);
		}

		return savedContext;
	}

	public final boolean isClean() {
		return clean;
	}

	public final void markClean() {
		clean = true;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	protected final void incrementTimestamp() {
		timestamp++;
	}

	public final void allowRelaunch() {
		gameRules.addAllowedRetries();
	}

	public final boolean isCurrentVersion() {
		return version == currentVersion;
	}

	public final SolitaireGameRules getGameRules() {
		return gameRules;
	}

	/**
	 * Does nothing before a context exists; otherwise gives up and snapshots the resulting state.
	 */
	public final void resetContext() {
		if (gameContext != null) {
			gameContext.giveUp();
			saveSnapshot();
		}
	}

	/**
	 * Undo needs an unfinished game and at least one recorded entry.
	 */
	public final boolean canUndo() {
		return !gameContext.isFinished() && !getHistory().isEmpty();
	}

}
