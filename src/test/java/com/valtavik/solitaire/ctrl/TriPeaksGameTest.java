package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.TriPeaksGameContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TriPeaksGameTest {

	/** Grid slots of the 28-card layout (type 12) in the order they become free: rows 3, 2, 1, 0. */
	private static final int[][] PLAY_ORDER = new int[28][];

	static {
		int p = 0;
		for (int row = 3; row >= 0; row--) {
			for (int col = 0; col < TriPeaksGameContext.getClassicRowSize(row); col++) {
				PLAY_ORDER[p++] = new int[] { row, col };
			}
		}
	}

	@Test
	public void dealPlayUndoAndWin() {
		TriPeaksGameCtrl ctrl = deal(chainDeck(12, 1, 1));
		TriPeaksGameContext game = ctrl.snapshot();
		for (int[] slot : PLAY_ORDER) {
			assertNotNull(game.getCardAt(slot[0], slot[1]));
		}
		assertEquals(1, game.getVisibleWaste().size());
		assertEquals(23, game.getStockSize());

		// A Jack (next to the waste Queen) still covered in row 2, and a free 2
		assertFalse(ctrl.selectCard(game.getCardAt(2, 1)));
		assertFalse(ctrl.selectCard(game.getCardAt(3, 2)));
		assertEquals(1, game.getVisibleWaste().size());

		Card king = game.getCardAt(3, 0);
		assertTrue(ctrl.selectCard(king));
		assertNull(game.getCardAt(3, 0));
		assertSame(king, wasteTop(game));
		assertEquals(20, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(king, game.getCardAt(3, 0));
		assertEquals(12, wasteTop(game).getRank());
		assertEquals(0, game.getCurrentSequence());

		for (int[] slot : PLAY_ORDER) {
			assertTrue(ctrl.selectCard(game.getCardAt(slot[0], slot[1])));
		}
		// One 28-card streak: 28 x 20 + 10 x C(29, 3), rows 100 + 500 + 750 + 1500, 3 peaks x 1000
		assertEquals(560 + 36540 + 2850 + 3000, game.getRawScore());
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertFalse(ctrl.undo());
	}

	@Test
	public void seededDealsFillEitherLayout() {
		for (int type = 12; type <= 13; type++) {
			TriPeaksGameCtrl ctrl = new TriPeaksGameCtrl();
			ctrl.start(new SolitaireGameRules(type));
			ctrl.getCardPackage().setCardSeed(777);
			ctrl.deal();
			TriPeaksGameContext game = ctrl.snapshot();
			int cards = 0;
			for (int row = 0; row < 5; row++) {
				int size = type == 13 ? TriPeaksGameContext.getPyramidRowSize(row) : TriPeaksGameContext.getClassicRowSize(row);
				for (int col = 0; col < size; col++) {
					assertNotNull(game.getCardAt(row, col));
					cards++;
				}
			}
			assertEquals(type == 13 ? 25 : 28, cards);
			assertEquals(51 - cards, game.getStockSize());
		}
	}

	@Test
	public void kingAndAceWrapBothWays() {
		// Waste Queen: King, then Ace on the King
		TriPeaksGameCtrl up = deal(chainDeck(12, 1, 1));
		assertTrue(up.selectCard(up.snapshot().getCardAt(3, 0)));
		assertTrue(up.selectCard(up.snapshot().getCardAt(3, 1)));
		assertEquals(1, wasteTop(up.snapshot()).getRank());

		// Waste 2: Ace, then King on the Ace
		TriPeaksGameCtrl down = deal(chainDeck(2, -1, 1));
		assertTrue(down.selectCard(down.snapshot().getCardAt(3, 0)));
		assertTrue(down.selectCard(down.snapshot().getCardAt(3, 1)));
		assertEquals(13, wasteTop(down.snapshot()).getRank());
	}

	@Test
	public void streakBonusGrowsUntilAStockDraw() {
		// Waste 5, bottom row 6, 7, 8, 9, 10...; the first stock card is a 9
		TriPeaksGameCtrl ctrl = deal(chainDeck(5, 1, 9));
		TriPeaksGameContext game = ctrl.snapshot();
		int[] expected = { 20, 30, 50, 80 };
		for (int i = 0; i < 4; i++) {
			assertTrue(ctrl.selectCard(game.getCardAt(3, i)));
			assertEquals(expected[i], game.getLastScoreDiff());
		}
		assertEquals(4, game.getCurrentSequence());

		assertTrue(ctrl.clearPeak());
		assertEquals(9, wasteTop(game).getRank());
		assertEquals(0, game.getCurrentSequence());
		assertTrue(ctrl.selectCard(game.getCardAt(3, 4)));
		assertEquals(20, game.getLastScoreDiff());
		assertEquals(4, game.getBestSequence());
	}

	private static Card wasteTop(TriPeaksGameContext game) {
		List<Card> waste = game.getVisibleWaste();
		return waste.get(waste.size() - 1);
	}

	/**
	 * A 52-card deck for the 28-card layout: the waste card has rank wasteRank and the grid,
	 * taken in PLAY_ORDER, steps one rank each time (K and A wrap). The stock is the rest, with
	 * a card of rank stockTopRank drawn first.
	 */
	private static List<Card> chainDeck(int wasteRank, int step, int stockTopRank) {
		int[] used = new int[14];
		Card[] grid = new Card[28];
		int rank = wasteRank;
		Card waste = SolitaireCardPackage.getCard(rank, used[rank]++);
		int[] rowStart = { 0, 3, 9, 18 };
		for (int p = 0; p < 28; p++) {
			rank = (rank + step + 12) % 13 + 1;
			grid[rowStart[PLAY_ORDER[p][0]] + PLAY_ORDER[p][1]] = SolitaireCardPackage.getCard(rank, used[rank]++);
		}
		List<Card> deck = new ArrayList<Card>();
		for (Card card : grid) {
			deck.add(card);
		}
		deck.add(waste);
		for (int r = 1; r <= 13; r++) {
			for (int suit = used[r]; suit < 4; suit++) {
				if (r != stockTopRank || suit != 3) {
					deck.add(SolitaireCardPackage.getCard(r, suit));
				}
			}
		}
		deck.add(SolitaireCardPackage.getCard(stockTopRank, 3));
		return deck;
	}

	/** Deals a fixed deck the way a battle round does: deal() keeps a valid given deck. */
	private static TriPeaksGameCtrl deal(List<Card> deck) {
		SolitaireCardPackage pack = new SolitaireCardPackage();
		assertTrue(pack.setDeck(deck));
		TriPeaksGameCtrl ctrl = new TriPeaksGameCtrl();
		ctrl.startBattle("game", "round", new SolitaireGameRules(12), pack, null, 0);
		ctrl.deal();
		return ctrl;
	}
}
