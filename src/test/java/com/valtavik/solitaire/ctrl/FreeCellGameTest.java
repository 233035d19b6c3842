package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.FreeCellGameContext;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class FreeCellGameTest {

	@Test
	public void dealMoveUndoAndWinThroughController() {
		FreeCellGameCtrl ctrl = start(5, 4, 21);
		FreeCellGameContext game = ctrl.snapshot();
		List<CardColumn> columns = game.getColumns();
		assertEquals(8, columns.size());
		for (int i = 0; i < 8; i++) {
			assertEquals(0, columns.get(i).getHiddenCards().size());
			assertEquals(i < 4 ? 7 : 6, columns.get(i).getVisibleCards().size());
		}
		assertEquals(0, game.getStockSize());

		// The ace nearest a column top, uncovered through the free cells
		int column = -1;
		int depth = 99;
		for (int c = 0; c < 8; c++) {
			LinkedList<Card> cards = columns.get(c).getVisibleCards();
			for (int d = 0; d < cards.size() && d < depth; d++) {
				if (cards.get(cards.size() - 1 - d).getRank() == 1) {
					column = c;
					depth = d;
				}
			}
		}
		assertTrue("the seed deals an ace under one to four cards", depth >= 1 && depth <= 4);
		LinkedList<Card> cards = columns.get(column).getVisibleCards();
		Card ace = cards.get(cards.size() - 1 - depth);

		Card buried = cards.getFirst();
		assertFalse(ctrl.moveCardSequence(buried, 3, column));
		assertNull(game.getFreeCell(3));
		assertSame(buried, cards.getFirst());

		Card covering = null;
		for (int cell = 0; cell < depth; cell++) {
			covering = columns.get(column).getTopCard();
			assertTrue(ctrl.moveCardSequence(covering, cell, column));
			assertSame(covering, game.getFreeCell(cell));
		}
		assertEquals(0, game.getRawScore());
		assertTrue(ctrl.moveCards(ace, column));
		assertSame(ace, game.getFoundationTop(ace.getSuit()));
		assertEquals(200, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(ace, columns.get(column).getTopCard());
		assertNull(game.getFoundationTop(ace.getSuit()));
		assertSame(covering, game.getFreeCell(depth - 1));
		assertEquals(0, game.getRawScore());
		assertTrue(ctrl.undo());
		assertSame(covering, columns.get(column).getTopCard());
		assertNull(game.getFreeCell(depth - 1));

		// Winning by play needs a solver: the live column lists are laid out as four K..A suits,
		// which are then played to the foundations through the controller.
		for (int i = 0; i < 8; i++) {
			columns.get(i).getVisibleCards().clear();
		}
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 13; rank >= 1; rank--) {
				columns.get(suit).addCard(card(rank, suit));
			}
		}
		for (int rank = 1; rank <= 13; rank++) {
			for (int suit = 0; suit < 4; suit++) {
				assertFalse(game.isFinished());
				assertTrue(ctrl.moveCards(card(rank, suit), suit));
			}
		}
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertEquals(52 * 200, game.getRawScore());
		// Time bonus with 4 cells, no retry, 0 s
		assertEquals(52 * 200 + 12500, game.getTotalScore());
		assertFalse(ctrl.undo());
	}

	@Test
	public void stackSizeIsFreeCellsPlusEmptyColumnsOtherThanTargetPlusOne() {
		// 3 free cells and one empty column (7)
		FreeCellGameCtrl ctrl = start(6, 3, 2);
		List<CardColumn> columns = ctrl.snapshot().getColumns();
		columns.get(7).getVisibleCards().clear();
		setVisible(columns.get(0), card(10, 1), card(9, 0), card(8, 1), card(7, 0), card(6, 1), card(5, 0));
		setVisible(columns.get(1), card(11, 2));
		setVisible(columns.get(2), card(10, 3));

		// 6 cards onto a non-empty column: 3 + 1 + 1 = 5 at most
		assertFalse(ctrl.moveCardList(topCards(columns.get(0), 6), 0, 1));
		assertEquals(6, columns.get(0).getVisibleCards().size());
		assertTrue(ctrl.moveCardList(topCards(columns.get(0), 5), 0, 2));
		assertEquals(6, columns.get(2).getVisibleCards().size());

		// Onto the empty column it does not count itself: 3 + 0 + 1 = 4
		assertFalse(ctrl.moveCardList(topCards(columns.get(2), 5), 2, 7));
		assertTrue(ctrl.moveCardList(topCards(columns.get(2), 4), 2, 7));
		assertEquals(4, columns.get(7).getVisibleCards().size());

		// Cell 3 is not one of the three cells
		assertFalse(ctrl.moveCardSequence(columns.get(1).getTopCard(), 3, 1));
	}

	private static List<Card> topCards(CardColumn column, int count) {
		LinkedList<Card> cards = column.getVisibleCards();
		return new ArrayList<Card>(cards.subList(cards.size() - count, cards.size()));
	}

	private static void setVisible(CardColumn column, Card... cards) {
		column.getVisibleCards().clear();
		column.addCards(Arrays.asList(cards));
	}

	private static Card card(int rank, int suit) {
		return SolitaireCardPackage.getCard(rank, suit);
	}

	private static FreeCellGameCtrl start(int type, int cells, long seed) {
		SolitaireGameRules rules = new SolitaireGameRules(type);
		rules.setNumFreeCells(cells);
		FreeCellGameCtrl ctrl = new FreeCellGameCtrl();
		ctrl.start(rules);
		ctrl.getCardPackage().setCardSeed(seed);
		ctrl.deal();
		return ctrl;
	}
}
