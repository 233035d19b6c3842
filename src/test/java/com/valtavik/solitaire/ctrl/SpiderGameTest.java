package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SpiderSolitaireGameContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SpiderGameTest {

	@Test
	public void dealMoveUndoAndWinThroughController() {
		SpiderSolitaireGameCtrl ctrl = start(rules(2), 11);
		SpiderSolitaireGameContext game = ctrl.snapshot();
		List<CardColumn> columns = game.getColumns();
		assertEquals(10, columns.size());
		for (int i = 0; i < 10; i++) {
			assertEquals(i < 4 ? 5 : 4, columns.get(i).getHiddenCards().size());
			assertEquals(1, columns.get(i).getVisibleCards().size());
		}
		assertEquals(50, game.getStockSize());

		// A face-up card one rank below another column's top
		int from = -1;
		int to = -1;
		for (int i = 0; i < 10 && from < 0; i++) {
			for (int j = 0; j < 10 && from < 0; j++) {
				if (columns.get(j).getTopCard().getRank() == columns.get(i).getTopCard().getRank() + 1) {
					from = i;
					to = j;
				}
			}
		}
		assertTrue("the seed deals a playable card", from >= 0);
		Card card = columns.get(from).getTopCard();
		int refusing = (from + 1) % 10;
		while (columns.get(refusing).getTopCard().getRank() == card.getRank() + 1) {
			refusing = (refusing + 1) % 10;
		}

		assertFalse(ctrl.moveCardList(Collections.singletonList(card), from, refusing));
		assertEquals(1, columns.get(refusing).getVisibleCards().size());
		assertSame(card, columns.get(from).getTopCard());
		assertEquals(0, game.getRawScore());

		int hidden = columns.get(from).getHiddenCards().size();
		assertTrue(ctrl.moveCardList(Collections.singletonList(card), from, to));
		assertSame(card, columns.get(to).getTopCard());
		// The emptied face-up pile turns its hidden card over: +150
		assertEquals(hidden - 1, columns.get(from).getHiddenCards().size());
		assertEquals(150, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(card, columns.get(from).getTopCard());
		assertEquals(hidden, columns.get(from).getHiddenCards().size());
		assertEquals(1, columns.get(to).getVisibleCards().size());
		assertEquals(0, game.getRawScore());

		// Winning by play needs a solver: K..A runs are laid on the live column lists and
		// collected through the controller, eight times.
		int suit = card.getSuit();
		for (int run = 0; run < 8; run++) {
			assertFalse(game.isFinished());
			layRun(columns.get(run), suit, suit);
			assertTrue(ctrl.collectSuit(run));
		}
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertEquals(8 * 520, game.getRawScore());
		assertTrue(game.getTotalScore() > game.getRawScore());
		assertFalse(ctrl.undo());
	}

	@Test
	public void dealsARowOnlyWithoutEmptyColumnUnlessAllowed() {
		SpiderSolitaireGameCtrl ctrl = start(rules(3), 5);
		SpiderSolitaireGameContext game = ctrl.snapshot();
		assertTrue(ctrl.drawStock());
		for (CardColumn column : game.getColumns()) {
			assertEquals(2, column.getVisibleCards().size());
		}
		assertEquals(40, game.getStockSize());
		assertEquals(4, game.getNumDealsLeft());
		assertTrue(ctrl.undo());
		assertEquals(50, game.getStockSize());
		assertEquals(5, game.getNumDealsLeft());

		game.getColumns().get(9).getHiddenCards().clear();
		game.getColumns().get(9).getVisibleCards().clear();
		assertFalse(ctrl.drawStock());
		assertEquals(50, game.getStockSize());

		// The option read by the context (set by the new-game dialog)
		ctrl.getGameRules().setSpiderAllowToDealOnEmpty(true);
		for (int deal = 0; deal < 5; deal++) {
			assertTrue(ctrl.drawStock());
		}
		assertEquals(0, game.getNumDealsLeft());
		assertFalse(ctrl.drawStock());
	}

	@Test
	public void onlySameSuitRunsMove() {
		SpiderSolitaireGameCtrl ctrl = start(rules(4), 3);
		SpiderSolitaireGameContext game = ctrl.snapshot();
		List<CardColumn> columns = game.getColumns();
		columns.get(0).getVisibleCards().set(0, card(9, 1));
		setVisible(columns.get(1), card(8, 3), card(7, 3), card(6, 3));
		setVisible(columns.get(2), card(8, 0), card(7, 0), card(6, 2));

		// Ranks run down but the 6 is of another suit
		assertFalse(ctrl.isMoveAllowed(card(8, 0), 2, 0));
		assertTrue(ctrl.isMoveAllowed(card(8, 3), 1, 0));

		int hidden = columns.get(1).getHiddenCards().size();
		assertTrue(ctrl.moveCardList(new ArrayList<Card>(columns.get(1).getVisibleCards()), 1, 0));
		assertEquals(Arrays.asList(card(9, 1), card(8, 3), card(7, 3), card(6, 3)), columns.get(0).getVisibleCards());
		assertEquals(hidden - 1, columns.get(1).getHiddenCards().size());
		assertEquals(150, game.getRawScore());
	}

	@Test
	public void collectsOnlyACompleteSameSuitRun() {
		SpiderSolitaireGameCtrl ctrl = start(rules(4), 8);
		SpiderSolitaireGameContext game = ctrl.snapshot();
		CardColumn column = game.getColumns().get(3);

		layRun(column, 0, 2);
		assertFalse(ctrl.collectSuit(3));
		assertEquals(13, column.getVisibleCards().size());
		assertTrue(game.getFinalSlot().isEmpty());

		layRun(column, 0, 0);
		assertTrue(ctrl.collectSuit(3));
		assertEquals(Arrays.asList(0), game.getFinalSlot());
		assertEquals(1040, game.getRawScore());
		// The run is gone and the next hidden card is turned over
		assertEquals(1, column.getVisibleCards().size());
		assertEquals(4, column.getHiddenCards().size());
	}

	/** K down to 2 of one suit, then an ace of aceSuit, replacing the face-up cards. */
	private static void layRun(CardColumn column, int suit, int aceSuit) {
		column.getVisibleCards().clear();
		for (int rank = 13; rank >= 2; rank--) {
			column.addCard(card(rank, suit));
		}
		column.addCard(card(1, aceSuit));
	}

	private static void setVisible(CardColumn column, Card... cards) {
		column.getVisibleCards().clear();
		column.addCards(Arrays.asList(cards));
	}

	private static Card card(int rank, int suit) {
		return SolitaireCardPackage.getCard(rank, suit);
	}

	private static SolitaireGameRules rules(int type) {
		SolitaireGameRules rules = new SolitaireGameRules(type);
		rules.setSpiderNumSuits(type == 2 ? 1 : type == 3 ? 2 : 4);
		return rules;
	}

	private static SpiderSolitaireGameCtrl start(SolitaireGameRules rules, long seed) {
		SpiderSolitaireGameCtrl ctrl = new SpiderSolitaireGameCtrl();
		ctrl.start(rules);
		ctrl.getCardPackage().setCardSeed(seed);
		ctrl.deal();
		return ctrl;
	}
}
