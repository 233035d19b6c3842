/*
 * FreeCell controller: plugs the FreeCell context and saved-state types into the base controller
 * and wraps the context's free cell and column moves in undoable steps. Each wrapper pushes a
 * history entry and asks the context to move. On success it advances the timestamp and refreshes
 * the snapshot; otherwise it discards the entry. canMoveSequence only forwards to the context and
 * touches no history or timestamp.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.FreeCellGameContext;
import com.valtavik.solitaire.model.FreeCellSavedContext;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

public class FreeCellGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = 6929370470871481368L;

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new FreeCellGameContext(rules, numRetries);
	}

	@Override
	protected final SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		return new FreeCellSavedContext((FreeCellGameContext) gameContext, getTimestamp(), saved);
	}

	public final FreeCellGameContext snapshot() {
		return (FreeCellGameContext) super.getGameContext();
	}

	/**
	 * Delegates to moveFreeCellToFoundation, and on success also runs the win bonus check.
	 */
	public final boolean moveCardToCell(Card first) {
		pushState();

		if (((FreeCellGameContext) super.getGameContext()).moveFreeCellToFoundation(first)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	/**
	 * Delegates to moveFreeCellToColumn with the target column index; there is no win bonus check
	 * on success.
	 */
	public final boolean moveCardToFoundation(Card first, int index) {
		pushState();

		if (((FreeCellGameContext) super.getGameContext()).moveFreeCellToColumn(first, index)) {
			incrementTimestamp();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	/**
	 * Delegates to moveColumnTopToFreeCell with the run's first card, its size and the target
	 * index, then checks the win bonus on success.
	 */
	public final boolean moveCardSequence(Card first, int size, int targetIndex) {
		pushState();

		if (((FreeCellGameContext) super.getGameContext()).moveColumnTopToFreeCell(first, size, targetIndex)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean canMoveSequence(Card first, int size, int targetIndex) {
		return ((FreeCellGameContext) super.getGameContext()).isMovableSequence(first, size, targetIndex);
	}

	/**
	 * Always refuses without pushing history, so the base foundation-to-column move is unavailable
	 * in this game.
	 */
	@Override
	public final boolean moveToSlot(Card first, int index) {
		return false;
	}

}
