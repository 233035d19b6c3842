/*
 * Pyramid controller: supplies the Pyramid context and saved-state types to the base controller.
 * It wraps two context actions, updateVisibleWaste and removeCards, in undoable steps that push
 * history first and drop the entry if the context rejects the action. canRemove only asks the
 * context whether a card is free.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.PyramidGameContext;
import com.valtavik.solitaire.model.PyramidSavedContext;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

public class PyramidGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = -571445656011195674L;

	public final PyramidGameContext snapshot() {
		return (PyramidGameContext) super.getGameContext();
	}

	/**
	 * Calls updateVisibleWaste. A true result counts as a move: it advances the timestamp, checks
	 * the win bonus and saves a snapshot.
	 */
	public final boolean clearPyramidCards() {
		pushState();

		if (((PyramidGameContext) super.getGameContext()).updateVisibleWaste()) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean canRemove(Card first) {
		return ((PyramidGameContext) super.getGameContext()).isCardFree(first);
	}

	/**
	 * Removes first and second in one context call, so a rejected pair leaves history exactly as
	 * it was.
	 */
	public final boolean removeCardPair(Card first, Card second) {
		pushState();

		if (((PyramidGameContext) super.getGameContext()).removeCards(first, second)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	@Override
	protected final SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		return new PyramidSavedContext((PyramidGameContext) gameContext, getTimestamp(), saved);
	}

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new PyramidGameContext(rules, numRetries);
	}

}
