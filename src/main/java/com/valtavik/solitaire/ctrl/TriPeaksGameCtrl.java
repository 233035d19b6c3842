/*
 * TriPeaks controller: supplies the TriPeaks context and saved-state types to the base controller
 * and wraps two context actions in undoable steps. Both push a history entry first and drop it if
 * the context rejects the action. On success they advance the timestamp, check the win bonus and
 * store a snapshot.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;
import com.valtavik.solitaire.model.TriPeaksGameContext;
import com.valtavik.solitaire.model.TriPeaksSavedContext;

public class TriPeaksGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = -2413789876543080355L;

	public final TriPeaksGameContext snapshot() {
		return (TriPeaksGameContext) super.getGameContext();
	}

	/**
	 * Delegates to drawFromStock; the win bonus check runs on success, as it does for played
	 * cards.
	 */
	public final boolean clearPeak() {
		pushState();

		if (((TriPeaksGameContext) super.getGameContext()).drawFromStock()) {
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
	 * Plays first through playCard; a rejected card leaves history as it was before the call.
	 */
	public final boolean selectCard(Card first) {
		pushState();

		if (((TriPeaksGameContext) super.getGameContext()).playCard(first)) {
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
		return new TriPeaksSavedContext((TriPeaksGameContext) gameContext, getTimestamp(), saved);
	}

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new TriPeaksGameContext(rules, numRetries);
	}

}
