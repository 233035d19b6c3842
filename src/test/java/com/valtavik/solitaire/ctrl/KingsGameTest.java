package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.CardColumn;
import com.valtavik.solitaire.model.Hint;
import com.valtavik.solitaire.model.KingSolitaireCardColumn;
import com.valtavik.solitaire.model.KingSolitaireCardPackage;
import com.valtavik.solitaire.model.KingSolitaireGameContext;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KingsGameTest {

	@Test
	public void dealMoveUndoAndWin() {
		// Column c holds 7..A of suit c % 4 (Ace on top); the stock holds the 8s to Kings by rank
		Card[] slots = new Card[104];
		for (int c = 0; c < 8; c++) {
			for (int i = 0; i < 7; i++) {
				slots[7 * c + i] = card(7 - i, c % 4);
			}
		}
		int s = 56;
		for (int rank = 8; rank <= 13; rank++) {
			for (int i = 0; i < 8; i++) {
				slots[s++] = card(rank, i % 4);
			}
		}
		KingSolitaireGameCtrl ctrl = deal(slots);
		KingSolitaireGameContext game = ctrl.snapshot();
		assertEquals(8, game.getColumns().size());
		for (CardColumn column : game.getColumns()) {
			assertEquals(7, column.getVisibleCards().size());
			for (int i = 0; i < 7; i++) {
				assertEquals(i == 1 || i == 3 || i == 5, ((KingSolitaireCardColumn) column).isHidden(i));
			}
		}
		assertEquals(48, game.getStockSize());

		KingSolitaireCardColumn first = (KingSolitaireCardColumn) game.getColumns().get(0);
		Card ace = first.getTopCard();
		assertFalse(ctrl.moveCards(first.getVisibleCards().get(5), 0));
		assertEquals(7, first.getVisibleCards().size());

		// Ace to the second foundation of its suit; the face-down 2 under it turns up (+150)
		assertTrue(ctrl.moveStack(ace, 0, 1));
		assertSame(ace, game.topCard(ace.getSuit()));
		assertNull(game.getFoundationTop(ace.getSuit()));
		assertFalse(first.isHidden(5));
		assertEquals(150, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(ace, first.getTopCard());
		assertTrue(first.isHidden(5));
		assertNull(game.topCard(ace.getSuit()));

		for (int c = 0; c < 8; c++) {
			CardColumn column = game.getColumns().get(c);
			while (!column.getVisibleCards().isEmpty()) {
				assertTrue(ctrl.moveCards(column.getTopCard(), c));
				if (c == 7 && column.getVisibleCards().size() == 6) {
					// The 8th Ace: all eight foundations reached rank 1, so +100 on top of 150
					assertEquals(250, game.getLastScoreDiff());
				}
			}
		}
		while (game.getStockSize() > 0) {
			assertTrue(ctrl.drawStock());
			List<Card> waste = game.getVisibleWaste();
			assertTrue(ctrl.moveCard(waste.get(waste.size() - 1)));
		}
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertFalse(ctrl.undo());
	}

	@Test
	public void seededDealUsesTwoDecksAndTheDrawCount() {
		for (int type = 14; type <= 15; type++) {
			SolitaireGameRules rules = new SolitaireGameRules(type);
			rules.setNumOpenCards(type == 14 ? 1 : 3);
			KingSolitaireGameCtrl ctrl = new KingSolitaireGameCtrl();
			ctrl.start(rules);
			ctrl.getCardPackage().setCardSeed(31337);
			ctrl.deal();
			KingSolitaireGameContext game = ctrl.snapshot();
			for (CardColumn column : game.getColumns()) {
				assertEquals(7, column.getVisibleCards().size());
			}
			assertEquals(104 - 56, game.getStockSize());
			assertTrue(ctrl.drawStock());
			assertEquals(48 - (type == 14 ? 1 : 3), game.getStockSize());
		}
	}

	@Test
	public void hintsReachTheEighthColumn() {
		// Column tops: queens, two 5s, a black 8 in column 3 and a red 9 in column 7;
		// the first stock card is another black 8
		Card[] tops = { card(12, 0), card(12, 1), card(12, 2), card(8, 3),
				card(12, 3), card(5, 0), card(5, 1), card(9, 2) };
		Card[] slots = new Card[104];
		for (int c = 0; c < 8; c++) {
			slots[7 * c + 6] = tops[c];
		}
		slots[56] = card(8, 1);
		KingSolitaireGameCtrl ctrl = deal(slots);
		KingSolitaireGameContext game = ctrl.snapshot();
		assertTrue(ctrl.drawStock());

		// Only column 7 takes either 8
		List<Hint> hints = game.getHints();
		assertEquals(2, hints.size());
		assertSame(card(8, 1), hints.get(0).card);
		assertSame(tops[3], hints.get(1).card);
		assertEquals(3, hints.get(1).column);
		assertEquals(6, hints.get(1).position);
	}

	@Test
	public void giveUpRunsStartAtTheCardThatBrokeTheLastOne() {
		// top down: 5, then 9 (breaks the run), then 10 of the other colour: the 9-10 link counts
		CardColumn column = new CardColumn(0, (byte) 0);
		column.addCards(Arrays.asList(card(10, 2), card(9, 3), card(5, 0)));
		assertEquals(1, column.getLongestRun(true));
		// a Kings column: positions 1, 3 and 5 face down, so the walk covers positions 8 to 6
		KingSolitaireCardColumn kings = new KingSolitaireCardColumn();
		kings.addCards(Arrays.asList(card(2, 0), card(2, 1), card(2, 2), card(2, 3), card(3, 0), card(3, 1),
				card(10, 2), card(9, 3), card(5, 0)));
		assertEquals(1, kings.getLongestRun(true));
	}

	private static Card card(int rank, int suit) {
		return SolitaireCardPackage.getCard(rank, suit);
	}

	/**
	 * Deals the given 104 slots (nulls filled from the rest of the two decks) the way a battle
	 * round does: deal() keeps a valid given deck. Draw one (type 14).
	 */
	private static KingSolitaireGameCtrl deal(Card[] slots) {
		List<Card> rest = new ArrayList<Card>();
		for (int i = 0; i < 104; i++) {
			rest.add(card(i % 13 + 1, i / 13 % 4));
		}
		for (Card c : slots) {
			if (c != null) {
				assertTrue(rest.remove(c));
			}
		}
		List<Card> deck = new ArrayList<Card>();
		for (Card c : slots) {
			deck.add(c != null ? c : rest.remove(0));
		}
		KingSolitaireCardPackage pack = new KingSolitaireCardPackage();
		assertTrue(pack.setDeck(deck));
		SolitaireGameRules rules = new SolitaireGameRules(14);
		rules.setNumOpenCards(1);
		KingSolitaireGameCtrl ctrl = new KingSolitaireGameCtrl();
		ctrl.startBattle("game", "round", rules, pack, null, 0);
		ctrl.deal();
		return ctrl;
	}
}
