package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.PyramidGameContext;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PyramidGameTest {

	@Test
	public void dealRemovePairUndoAndWin() {
		PyramidGameCtrl ctrl = deal(9, solvableDeck());
		PyramidGameContext game = ctrl.snapshot();
		for (int row = 0; row < 7; row++) {
			for (int col = 0; col <= row; col++) {
				assertNotNull(game.cardAt(row, col));
			}
		}
		assertEquals(24, game.getStockSize());
		assertTrue(game.pack1.isEmpty() && game.pack2.isEmpty() && game.pack3.isEmpty());

		// The apex King and a pair of row 5 summing 13 are still covered
		Card apex = game.cardAt(0, 0);
		assertFalse(ctrl.removeCardPair(apex, null));
		assertFalse(ctrl.removeCardPair(game.cardAt(5, 0), game.cardAt(5, 1)));
		assertSame(apex, game.cardAt(0, 0));
		assertEquals(0, game.getRawScore());

		Card a = game.cardAt(6, 4);
		Card b = game.cardAt(6, 5);
		assertTrue(ctrl.removeCardPair(a, b));
		assertNull(game.cardAt(6, 4));
		assertNull(game.cardAt(6, 5));
		// 2 x 50, +40 both from the pyramid, +100 for the freed card (5, 4)
		assertEquals(240, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(a, game.cardAt(6, 4));
		assertSame(b, game.cardAt(6, 5));
		assertFalse(ctrl.canRemove(game.cardAt(5, 4)));

		clearPyramid(ctrl);
		for (int i = 0; i < 12; i++) {
			assertTrue(ctrl.clearPyramidCards());
			assertTrue(ctrl.removeCardPair(game.pack1.getLast(), game.pack2.getLast()));
		}
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertTrue(game.getTotalScore() > game.getRawScore());
		assertFalse(ctrl.undo());
	}

	@Test
	public void scoresKingsAndPairsByWhatTheyFree() {
		PyramidGameCtrl ctrl = deal(9, solvableDeck());
		PyramidGameContext game = ctrl.snapshot();

		// A lone free King frees nothing while (6, 5) still covers (5, 5)
		assertTrue(ctrl.removeCardPair(game.cardAt(6, 6), null));
		assertEquals(50, game.getRawScore());
		// This pair frees (5, 4) and (5, 5): 100 + 40 + 2 x 100
		assertTrue(ctrl.removeCardPair(game.cardAt(6, 4), game.cardAt(6, 5)));
		assertEquals(390, game.getRawScore());
		// Two free cards not summing 13 (two 3s)
		assertFalse(ctrl.removeCardPair(game.cardAt(6, 0), game.cardAt(6, 2)));

		assertTrue(ctrl.clearPyramidCards());
		Card top1 = game.pack1.getLast();
		// Both cards from the piles: 100 + 50
		assertTrue(ctrl.removeCardPair(top1, game.pack2.getLast()));
		assertEquals(540, game.getRawScore());

		// Undo brings the pile cards back and costs 250
		assertTrue(ctrl.undo());
		assertSame(top1, game.pack1.getLast());
		assertEquals(390 - 250, game.getRawScore());
	}

	@Test
	public void stockDealsOneCardPerOpenPileUpToThePassLimit() {
		for (int type = 8; type <= 9; type++) {
			int open = type == 8 ? 3 : 2;
			SolitaireGameRules rules = rules(type);
			rules.setMaxPackFinished(1);
			PyramidGameCtrl ctrl = new PyramidGameCtrl();
			ctrl.start(rules);
			ctrl.getCardPackage().setCardSeed(4242);
			ctrl.deal();
			PyramidGameContext game = ctrl.snapshot();
			assertEquals(24, game.getStockSize());

			assertTrue(ctrl.clearPyramidCards());
			assertEquals(24 - open, game.getStockSize());
			assertEquals(1, game.pack1.size());
			assertEquals(1, game.pack2.size());
			assertEquals(open - 2, game.pack3.size());
			assertTrue(ctrl.canRemove(game.pack2.getLast()));

			while (game.getStockSize() > 0) {
				assertTrue(ctrl.clearPyramidCards());
			}
			assertEquals(24 / open, game.pack1.size());
			// One pass allowed: the piles are not turned back into the stock
			assertFalse(ctrl.clearPyramidCards());
			assertEquals(0, game.getStockSize());
		}
	}

	/** Removes the pyramid row by row from the bottom: pairs left to right, then the King. */
	private static void clearPyramid(PyramidGameCtrl ctrl) {
		PyramidGameContext game = ctrl.snapshot();
		for (int row = 6; row >= 0; row--) {
			for (int col = 0; col <= row; col += 2) {
				Card card = game.cardAt(row, col);
				if (card.getRank() == 13) {
					assertTrue(ctrl.removeCardPair(card, null));
					col--;
				} else {
					assertTrue(ctrl.removeCardPair(card, game.cardAt(row, col + 1)));
				}
			}
		}
	}

	/**
	 * Pyramid rows hold pairs summing 13 side by side, even rows end with a King; the stock
	 * holds pairs, so each two-pile draw shows a pair.
	 */
	private static List<Card> solvableDeck() {
		List<Card> pairs = new ArrayList<Card>();
		for (int rank = 1; rank <= 6; rank++) {
			for (int suit = 0; suit < 4; suit++) {
				pairs.add(SolitaireCardPackage.getCard(rank, suit));
				pairs.add(SolitaireCardPackage.getCard(13 - rank, suit));
			}
		}
		List<Card> deck = new ArrayList<Card>();
		int kings = 0;
		for (int row = 0; row < 7; row++) {
			int pairCount = (row + 1) / 2;
			for (int i = 0; i < 2 * pairCount; i++) {
				deck.add(pairs.remove(0));
			}
			if (row % 2 == 0) {
				deck.add(SolitaireCardPackage.getCard(13, kings++));
			}
		}
		deck.addAll(pairs);
		return deck;
	}

	private static SolitaireGameRules rules(int type) {
		SolitaireGameRules rules = new SolitaireGameRules(type);
		rules.setNumPyramidOpen(type == 8 ? 3 : 2);
		return rules;
	}

	/** Deals a fixed deck the way a battle round does: deal() keeps a valid given deck. */
	private static PyramidGameCtrl deal(int type, List<Card> deck) {
		SolitaireCardPackage pack = new SolitaireCardPackage();
		assertTrue(pack.setDeck(deck));
		PyramidGameCtrl ctrl = new PyramidGameCtrl();
		ctrl.startBattle("game", "round", rules(type), pack, null, 0);
		ctrl.deal();
		return ctrl;
	}
}
