/*
 * Canfield controller: supplies the Canfield context and saved-state types to the shared base
 * controller and adds two reserve moves. Each move follows the base pattern: push a history entry,
 * try the move on the context, and keep the entry only if the move succeeds.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.CanFieldGameContext;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CanfieldSavedContext;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

public class CanFieldGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = 9147067725840261177L;

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new CanFieldGameContext(rules, numRetries);
	}

	@Override
	protected final SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		return new CanfieldSavedContext((CanFieldGameContext) gameContext, getTimestamp(), saved);
	}

	public final CanFieldGameContext snapshot() {
		return (CanFieldGameContext) super.getGameContext();
	}

	/**
	 * Moves the reserve top to a foundation. On rejection the entry pushed just before is dropped,
	 * so history holds only states from before successful moves. Unlike moveCardStack, success
	 * here also runs the win bonus check.
	 */
	public final boolean moveSingleCard(Card first) {
		pushState();

		if (((CanFieldGameContext) super.getGameContext()).moveReserveTopToFoundation(first)) {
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
	 * Moves the reserve top onto column index. Success advances the timestamp and refreshes the
	 * snapshot but skips the win bonus check.
	 */
	public final boolean moveCardStack(Card first, int index) {
		pushState();

		if (((CanFieldGameContext) super.getGameContext()).moveReserveTopToColumn(first, index)) {
			incrementTimestamp();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

}
