/*
 * King Solitaire controller: uses its own card package along with the King Solitaire context and
 * saved-state types, and adds stack moves between columns and moves onto an empty pile.
 * canMoveStack only forwards a validity check. moveStack and moveToEmpty push a history entry
 * first and keep it only on success. A successful move then advances the timestamp, runs the win
 * bonus check and refreshes the snapshot.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.KingSolitaireCardPackage;
import com.valtavik.solitaire.model.KingSolitaireGameContext;
import com.valtavik.solitaire.model.KingSolitaireSavedContext;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

public class KingSolitaireGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = 9147067725840261177L;

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new KingSolitaireGameContext(rules, numRetries);
	}

	@Override
	protected final SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		return new KingSolitaireSavedContext((KingSolitaireGameContext) gameContext, getTimestamp(), saved);
	}

	public final KingSolitaireGameContext snapshot() {
		return (KingSolitaireGameContext) super.getGameContext();
	}

	/**
	 * Forwards isValidRun for a run of size cards starting at first toward targetIndex; nothing is
	 * recorded.
	 */
	public final boolean canMoveStack(Card first, int size, int targetIndex) {
		return ((KingSolitaireGameContext) super.getGameContext()).isValidRun(first, size, targetIndex);
	}

	public final boolean moveStack(Card first, int size, int targetIndex) {
		pushState();

		if (((KingSolitaireGameContext) super.getGameContext()).moveCardToColumn(first, size, targetIndex)) {
			incrementTimestamp();
			((KingSolitaireGameContext) super.getGameContext()).checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			getHistory().removeLast();
		}

		return false;
	}

	public final boolean moveToEmpty(Card first, int index) {
		pushState();

		if (((KingSolitaireGameContext) super.getGameContext()).moveToPile(first, index)) {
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
	 * Called by the base start, so a new game gets a KingSolitaireCardPackage instead of the
	 * standard package.
	 */
	@Override
	protected final SolitaireCardPackage createCardPackage() {
		return new KingSolitaireCardPackage();
	}

}
