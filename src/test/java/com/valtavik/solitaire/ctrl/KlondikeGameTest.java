package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireGameRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class KlondikeGameTest {

	@Test
	public void dealMoveUndoAndWinThroughController() {
		SolitaireGameCtrl ctrl = start(rules(1), 4242, -1);
		SolitaireGameContext game = ctrl.getGameContext();
		List<CardColumn> columns = game.getColumns();
		assertEquals(7, columns.size());
		for (int i = 0; i < 7; i++) {
			assertEquals(i, columns.get(i).getHiddenCards().size());
			assertEquals(1, columns.get(i).getVisibleCards().size());
		}
		assertEquals(24, game.getStockSize());

		// Draw three at a time until the waste top fits on a column
		int target = -1;
		Card top = null;
		for (int draw = 0; draw < 8 && target < 0; draw++) {
			assertTrue(ctrl.drawStock());
			assertEquals(21 - 3 * draw, game.getStockSize());
			top = last(game.getVisibleWaste());
			for (int i = 0; i < 7 && target < 0; i++) {
				target = game.canPlaceOnColumn(top, i) ? i : -1;
			}
		}
		assertTrue("the seed gives a waste card that fits a column", target >= 0);
		int refusing = 0;
		while (columns.get(refusing).getTopCard().getRank() == top.getRank() + 1) {
			refusing++;
		}

		long timestamp = ctrl.getTimestamp();
		assertFalse(ctrl.placeCard(top, refusing));
		assertEquals(1, columns.get(refusing).getVisibleCards().size());
		assertSame(top, last(game.getVisibleWaste()));
		assertEquals(timestamp, ctrl.getTimestamp());

		assertTrue(ctrl.placeCard(top, target));
		assertSame(top, columns.get(target).getTopCard());
		assertNotSame(top, last(game.getVisibleWaste()));
		assertEquals(45, game.getRawScore());

		assertTrue(ctrl.undo());
		assertEquals(1, columns.get(target).getVisibleCards().size());
		assertSame(top, last(game.getVisibleWaste()));
		// The +45 is undone; the -25 undo penalty is clamped at 0
		assertEquals(0, game.getRawScore());

		// Winning by play needs a solver: the live column lists are laid out as four K..A suits,
		// which are then played to the foundations through the controller.
		for (CardColumn column : columns) {
			column.getHiddenCards().clear();
			column.getVisibleCards().clear();
		}
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 13; rank >= 1; rank--) {
				columns.get(suit).addCard(SolitaireCardPackage.getCard(rank, suit));
			}
		}
		for (int rank = 1; rank <= 13; rank++) {
			for (int suit = 0; suit < 4; suit++) {
				assertFalse(game.isFinished());
				assertTrue(ctrl.moveCards(SolitaireCardPackage.getCard(rank, suit), suit));
			}
		}
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertEquals(52 * 60, game.getRawScore());
		// Time bonus at 0 s and no retry: twice the total
		assertEquals(3 * game.getRawScore(), game.getTotalScore());
		assertFalse(ctrl.undo());
	}

	@Test
	public void foundationMovesScoreRevealsAndCostWhenTakenBack() {
		SolitaireGameCtrl ctrl = start(rules(0), 7, -1);
		SolitaireGameContext game = ctrl.getGameContext();
		List<CardColumn> columns = game.getColumns();
		Card ace = SolitaireCardPackage.getCard(1, 0);
		Card two = SolitaireCardPackage.getCard(2, 0);
		columns.get(6).getVisibleCards().set(0, ace);
		columns.get(5).addCard(two);
		columns.get(0).getVisibleCards().set(0, SolitaireCardPackage.getCard(3, 1));
		columns.get(1).getVisibleCards().set(0, SolitaireCardPackage.getCard(3, 2));
		Card hidden = columns.get(6).getHiddenCards().getLast();

		assertFalse(ctrl.moveCards(two, 5));
		// +60, +25 for the card turned over under the ace
		assertTrue(ctrl.moveCards(ace, 6));
		assertEquals(85, game.getRawScore());
		assertSame(hidden, columns.get(6).getTopCard());
		assertTrue(ctrl.moveCards(two, 5));
		assertEquals(145, game.getRawScore());

		// Back from the foundation onto the black 3, not onto the red one
		assertFalse(ctrl.moveToSlot(two, 1));
		assertTrue(ctrl.moveToSlot(two, 0));
		assertEquals(70, game.getRawScore());
		assertSame(two, columns.get(0).getTopCard());
		assertSame(ace, game.getFoundationTop(0));
	}

	@Test
	public void stockRecyclesOnlyWithinThePassLimit() {
		SolitaireGameRules rules = rules(0);
		rules.setMaxPackFinished(2);
		SolitaireGameCtrl ctrl = start(rules, 99, -1);
		SolitaireGameContext game = ctrl.getGameContext();

		for (int pass = 1; pass <= 2; pass++) {
			for (int i = 0; i < 24; i++) {
				assertTrue(ctrl.drawStock());
			}
			assertEquals(0, game.getStockSize());
			assertEquals(pass, game.getNumPacksFinished());
			if (pass == 1) {
				assertTrue(ctrl.drawStock());
				assertEquals(24, game.getStockSize());
				// Draw-1 recycle penalty (the raw score is still 0, so it shows in the diff only)
				assertEquals(-200, game.getLastScoreDiff());
			}
		}

		Card wasteTop = last(game.getVisibleWaste());
		long timestamp = ctrl.getTimestamp();
		assertFalse(game.canDraw());
		assertFalse(ctrl.drawStock());
		assertEquals(0, game.getStockSize());
		assertSame(wasteTop, last(game.getVisibleWaste()));
		assertEquals(timestamp, ctrl.getTimestamp());
	}

	@Test
	public void winnableDealIsRebuiltFromItsKey() {
		SolitaireGameRules winnable = rules(0);
		winnable.setWinnable(true);
		assertRebuiltFromKey(start(winnable, 123456, -1));

		// Layout row 0 must be kept, not taken for "no row chosen"
		SolitaireGameCtrl rowZero = start(winnable, 777, 0);
		assertTrue(rowZero.getGameKey().endsWith(".0.0"));
		HashSet<Card> tops = new HashSet<Card>();
		for (CardColumn column : rowZero.getGameContext().getColumns()) {
			tops.add(column.getTopCard());
		}
		assertEquals(new HashSet<Card>(Arrays.asList(SolitaireCardPackage.DIAMONDS_TWO,
				SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.SPADES_SIX,
				SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.CLUBS_TWO,
				SolitaireCardPackage.HEARTS_QUEEN)), tops);
		assertRebuiltFromKey(rowZero);
	}

	/** Rebuilds the deal from its key on a fresh package, as a battle round does. */
	private static void assertRebuiltFromKey(SolitaireGameCtrl original) {
		String key = original.getGameKey();
		String[] parts = key.split("\\.");
		SolitaireCardPackage pkg = original.getCardPackage();
		assertEquals(pkg.getCardSeed() + "." + pkg.getCardWinnableSeed() + "." + pkg.getCardWinnableIndex() + ".0", key);

		SolitaireCardPackage fresh = new SolitaireCardPackage();
		fresh.setCardSeed(Long.parseLong(parts[0]));
		fresh.setCardWinnableSeed(Long.parseLong(parts[1]));
		fresh.setCardWinnableIndex(Long.parseLong(parts[2]));
		SolitaireGameRules rules = new SolitaireGameRules(Integer.parseInt(parts[3]));
		rules.setWinnable(true);
		SolitaireGameCtrl rebuilt = new SolitaireGameCtrl();
		rebuilt.startBattle("game", "round", rules, fresh, null, 0);
		rebuilt.deal();

		assertEquals(key, rebuilt.getGameKey());
		assertEquals(cardsInDealOrder(original), cardsInDealOrder(rebuilt));
	}

	/** Column cards, then the stock as drawn one by one (draw-1 rules). */
	private static List<Card> cardsInDealOrder(SolitaireGameCtrl ctrl) {
		SolitaireGameContext game = ctrl.getGameContext();
		List<Card> cards = new ArrayList<Card>();
		for (CardColumn column : game.getColumns()) {
			cards.addAll(column.getHiddenCards());
			cards.addAll(column.getVisibleCards());
		}
		while (game.getStockSize() > 0) {
			assertTrue(ctrl.drawStock());
			cards.add(last(game.getVisibleWaste()));
		}
		assertEquals(52, new HashSet<Card>(cards).size());
		return cards;
	}

	private static SolitaireGameRules rules(int type) {
		SolitaireGameRules rules = new SolitaireGameRules(type);
		rules.setNumOpenCards(type == 1 ? 3 : 1);
		return rules;
	}

	private static SolitaireGameCtrl start(SolitaireGameRules rules, long seed, long winnableIndex) {
		SolitaireGameCtrl ctrl = new SolitaireGameCtrl();
		ctrl.start(rules);
		ctrl.getCardPackage().setCardSeed(seed);
		if (winnableIndex >= 0) {
			ctrl.getCardPackage().setCardWinnableIndex(winnableIndex);
		}
		ctrl.deal();
		return ctrl;
	}

	private static Card last(List<Card> cards) {
		return cards.isEmpty() ? null : cards.get(cards.size() - 1);
	}
}
