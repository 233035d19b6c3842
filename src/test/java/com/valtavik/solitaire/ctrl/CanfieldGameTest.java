package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.CanFieldGameContext;
import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;

public class CanfieldGameTest {

	@Test
	public void dealMoveUndoAndWinThroughController() {
		CanFieldGameCtrl ctrl = dealFirst(game -> reserveTarget(game) >= 0);
		CanFieldGameContext game = ctrl.snapshot();
		List<CardColumn> columns = game.getColumns();
		assertEquals(4, columns.size());
		for (CardColumn column : columns) {
			assertEquals(0, column.getHiddenCards().size());
			assertEquals(1, column.getVisibleCards().size());
		}
		assertEquals(13, game.getReserveSize());
		assertEquals(34, game.getStockSize());
		int base = baseSuit(game);
		assertEquals(game.getFinalSlotStartRank(), game.getFoundationTop(base).getRank());

		int target = reserveTarget(game);
		Card top = game.getReserveTop();
		Card below = game.getReserve().get(11);
		assertFalse(ctrl.moveCardStack(below, target));
		assertEquals(13, game.getReserveSize());
		assertEquals(1, columns.get(target).getVisibleCards().size());

		assertTrue(ctrl.moveCardStack(top, target));
		assertSame(top, columns.get(target).getTopCard());
		assertSame(below, game.getReserveTop());
		assertEquals(45, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(top, game.getReserveTop());
		assertEquals(1, columns.get(target).getVisibleCards().size());
		assertEquals(0, game.getRawScore());

		// Winning by play needs a solver: each suit is laid on a column (its top the next card
		// its foundation takes) through the live column lists and played through the controller.
		int start = game.getFinalSlotStartRank();
		for (int suit = 0; suit < 4; suit++) {
			columns.get(suit).getVisibleCards().clear();
			int count = suit == base ? 12 : 13;
			for (int k = count - 1; k >= 0; k--) {
				int rank = (start - 1 + k + (suit == base ? 1 : 0)) % 13 + 1;
				columns.get(suit).addCard(card(rank, suit));
			}
		}
		for (int round = 0; round < 13; round++) {
			for (int suit = 0; suit < 4; suit++) {
				Card next = columns.get(suit).getTopCard();
				if (next != null) {
					assertFalse(game.isFinished());
					assertTrue(ctrl.moveCards(next, suit));
				}
			}
		}
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		// 60 a card, 410 for the card completing a suit
		assertEquals(47 * 60 + 4 * 410, game.getRawScore());
		assertTrue(game.getTotalScore() > game.getRawScore());
		assertFalse(ctrl.undo());
	}

	@Test
	public void reserveTopPlaysOnWrappingTableauAndEmptyingItScores500() {
		CanFieldGameCtrl ctrl = dealFirst(game -> true);
		CanFieldGameContext game = ctrl.snapshot();
		List<CardColumn> columns = game.getColumns();
		Card last = card(5, 0);
		Card king = card(13, 1);
		game.getReserve().clear();
		game.getReserve().add(last);
		game.getReserve().add(king);
		columns.get(0).getVisibleCards().set(0, card(1, 2));
		columns.get(1).getVisibleCards().set(0, card(1, 3));
		columns.get(2).getVisibleCards().clear();

		assertFalse(ctrl.moveCardStack(last, 2));
		assertFalse(ctrl.moveCardStack(king, 1));
		// A black king goes on a red ace
		assertTrue(ctrl.moveCardStack(king, 0));
		assertEquals(45, game.getRawScore());
		assertTrue(ctrl.moveCardStack(last, 2));
		assertNull(game.getReserveTop());
		assertEquals(45 + 45 + 500, game.getRawScore());
	}

	@Test
	public void foundationsStartAtTheBaseRankAndWrapFromKingToAce() {
		CanFieldGameCtrl ctrl = dealFirst(game -> game.getFinalSlotStartRank() == 13);
		CanFieldGameContext game = ctrl.snapshot();
		List<CardColumn> columns = game.getColumns();
		int base = baseSuit(game);
		int other = (base + 1) % 4;
		columns.get(0).getVisibleCards().set(0, card(2, base));
		columns.get(0).addCard(card(1, base));
		columns.get(1).getVisibleCards().set(0, card(1, other));
		columns.get(2).getVisibleCards().set(0, card(13, other));

		// An empty foundation takes the base rank (a King here), not an ace
		assertFalse(ctrl.moveCards(card(1, other), 1));
		assertTrue(ctrl.moveCards(card(13, other), 2));
		assertTrue(ctrl.moveCards(card(1, other), 1));
		// The base suit goes on K, A, 2
		assertTrue(ctrl.moveCards(card(1, base), 0));
		assertTrue(ctrl.moveCards(card(2, base), 0));
		assertSame(card(2, base), game.getFoundationTop(base));
		assertSame(card(1, other), game.getFoundationTop(other));
	}

	private static int reserveTarget(CanFieldGameContext game) {
		for (int i = 0; i < 4; i++) {
			if (game.canPlaceOnColumn(game.getReserveTop(), i)) {
				return i;
			}
		}
		return -1;
	}

	private static int baseSuit(CanFieldGameContext game) {
		for (int suit = 0; suit < 4; suit++) {
			if (game.getFoundationTop(suit) != null) {
				return suit;
			}
		}
		return -1;
	}

	private static Card card(int rank, int suit) {
		return SolitaireCardPackage.getCard(rank, suit);
	}

	/** Deals seeds 1, 2, ... in order (a fixed search) and keeps the first deal wanted. */
	private static CanFieldGameCtrl dealFirst(Predicate<CanFieldGameContext> wanted) {
		for (long seed = 1; seed < 1000; seed++) {
			SolitaireGameRules rules = new SolitaireGameRules(10);
			rules.setNumOpenCards(1);
			CanFieldGameCtrl ctrl = new CanFieldGameCtrl();
			ctrl.start(rules);
			ctrl.getCardPackage().setCardSeed(seed);
			ctrl.deal();
			if (wanted.test(ctrl.snapshot())) {
				return ctrl;
			}
		}
		throw new AssertionError("no such deal");
	}
}
