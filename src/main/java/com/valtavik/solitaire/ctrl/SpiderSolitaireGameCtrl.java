/*
 * Spider Solitaire controller: uses the Spider card package, context and saved-state types. It
 * replaces dealing so the deck is built from the rules' suit count rather than through the
 * standard or winnable deal. isMoveAllowed forwards a validity check, and collectSuit records the
 * removal of a finished sequence as a step.
 */
package com.valtavik.solitaire.ctrl;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;
import com.valtavik.solitaire.model.SpiderSolitaireCardPackage;
import com.valtavik.solitaire.model.SpiderSolitaireGameContext;
import com.valtavik.solitaire.model.SpiderSolitaireSavedContext;

public class SpiderSolitaireGameCtrl extends SolitaireGameCtrl {

	private static final long serialVersionUID = -8292755158553443862L;

	@Override
	protected final SolitaireGameContext createGameContext(SolitaireGameRules rules, int numRetries) {
		return new SpiderSolitaireGameContext(rules, numRetries);
	}

	@Override
	protected final SolitaireCardPackage createCardPackage() {
		return new SpiderSolitaireCardPackage();
	}

	@Override
	protected final SolitaireSavedContext createSavedContext(SolitaireGameContext gameContext, boolean saved) {
		// Wraps this.gameContext rather than the parameter; the base always passes that same
		// field, so the result matches.
		return new SpiderSolitaireSavedContext((SpiderSolitaireGameContext) this.gameContext, getTimestamp(), saved);
	}

	public final SpiderSolitaireGameContext snapshot() {
		return (SpiderSolitaireGameContext) super.getGameContext();
	}

	@Override
	public final void deal() {
		// Replays, battles and solved games keep the current deck while it is valid. Otherwise, or
		// for a new game, the deck is rebuilt with getSpiderNumSuits suits and shuffled.
		if (isReplay || isBattle || isSolved()) {
			if (!cardPackage.isDeckValid()) {
				((SpiderSolitaireCardPackage) super.getCardPackage())
						.buildSuitLayout(getGameRules().getSpiderNumSuits());
				cardPackage.shuffleDeck();
			}
		} else {
			((SpiderSolitaireCardPackage) super.getCardPackage()).buildSuitLayout(getGameRules().getSpiderNumSuits());
			cardPackage.shuffleDeck();
		}

		// The backup is taken after any rebuild, so restart can restore this exact order.
		cardPackage.backupDeck();

		gameContext.dealCardPack(cardPackage);

		saveSnapshot();
	}

	public final boolean isMoveAllowed(Card first, int size, int targetIndex) {
		return ((SpiderSolitaireGameContext) super.getGameContext()).isValidSequence(first, size, targetIndex);
	}

	/**
	 * No history entry is pushed here. A later undo therefore goes back to the state saved before
	 * the previous recorded move, which comes before this removal.
	 */
	public final boolean collectSuit(int numSuits) {
		if (((SpiderSolitaireGameContext) super.getGameContext()).removeCompleteSequence(numSuits)) {
			incrementTimestamp();
			gameContext.checkWinBonus();
			saveSnapshot();
			return true;
		} else {
			return false;
		}
	}

}
