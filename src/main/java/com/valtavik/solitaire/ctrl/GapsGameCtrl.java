/*
 * Gaps controller: wraps the Gaps context's grid moves in undoable steps and adds a reshuffle.
 * findGap, getCardsInRange and canFinish forward to the context directly. moveCardToGap and
 * resetGame advance the timestamp, run the win bonus check and store a fresh snapshot.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.GapsGameContext;
import com.valtavik.solitaire.model.GapsSavedContext;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

import java.util.List;

public class GapsGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = -571445656021195674L;

	public final GapsGameContext snapshot() {
		return (GapsGameContext) super.getGameContext();
	}

	/**
	 * Returns the context's checkMove result for placing first at row and col; nothing is
	 * recorded.
	 */
	public final int findGap(Card first, int row, int col) {
		return ((GapsGameContext) super.getGameContext()).checkMove(first, row, col);
	}

	public final boolean moveCardToGap(Card first, int row, int col) {
		pushState();

		if (((GapsGameContext) super.getGameContext()).moveCard(first, row, col)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final List<Card> getCardsInRange(int row, int col) {
		return ((GapsGameContext) super.getGameContext()).getMoveTargets(row, col);
	}

	/**
	 * Returns updateVisibleWaste's result directly, with no history entry, timestamp step or
	 * snapshot around the call.
	 */
	public final boolean canFinish() {
		return ((GapsGameContext) super.getGameContext()).updateVisibleWaste();
	}

	/**
	 * Clears history before shuffling, so undo cannot reach any state from before the reshuffle.
	 * No entry is pushed for the reshuffle itself, yet it still counts as a timestamp step.
	 */
	public final void resetGame() {
		getHistory().clear();
		((GapsGameContext) super.getGameContext()).shuffle();

		incrementTimestamp();
		gameContext.checkWinBonus();

		saveSnapshot();
	}

	@Override
	protected final SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		return new GapsSavedContext((GapsGameContext) gameContext, getTimestamp(), saved);
	}

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new GapsGameContext(rules, numRetries);
	}

}
