package com.valtavik.solitaire.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.GapsGameContext;
import com.valtavik.solitaire.model.SolitaireCardPackage;
import com.valtavik.solitaire.model.SolitaireGameRules;
import com.valtavik.solitaire.model.SolitaireSavedContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GapsGameTest {

	@Test
	public void dealMoveUndoAndWin() throws Exception {
		// Twos placed first; lines 2 and 3 built to the King, lines 0 and 1 to the Queen with a
		// gap after it and the other line's King in slot 12
		List<Card> deck = new ArrayList<Card>();
		for (int line = 0; line < 4; line++) {
			for (int rank = 3; rank <= (line < 2 ? 12 : 13); rank++) {
				deck.add(card(rank, line));
			}
			deck.add(card(1, line));
			if (line < 2) {
				deck.add(card(13, 1 - line));
			}
		}
		for (int suit = 0; suit < 4; suit++) {
			deck.add(card(2, suit));
		}
		GapsGameCtrl ctrl = deal(16, true, deck);
		GapsGameContext game = ctrl.snapshot();
		assertEquals(4, countGaps(game));
		for (int line = 0; line < 4; line++) {
			assertSame(card(2, line), game.cardAt(line, 0));
		}

		// The gap after the King of hearts takes nothing in one-way Gaps
		assertFalse(ctrl.moveCardToGap(card(13, 1), 2, 12));
		assertSame(card(13, 1), game.cardAt(0, 12));
		assertEquals(0, game.getRawScore());

		// Completes line 0: 50 + 13 x 10 + 1500
		assertTrue(ctrl.moveCardToGap(card(13, 0), 0, 11));
		assertNull(game.cardAt(1, 12));
		assertEquals(1680, game.getRawScore());

		assertTrue(ctrl.undo());
		assertSame(card(13, 0), game.cardAt(1, 12));
		assertNull(game.cardAt(0, 11));

		assertTrue(ctrl.moveCardToGap(card(13, 0), 0, 11));
		assertTrue(ctrl.moveCardToGap(card(13, 1), 1, 11));
		assertTrue(game.isWon());
		assertTrue(game.isFinished());
		assertTrue(game.getTotalScore() > game.getRawScore());
		assertFalse(ctrl.undo());
	}

	@Test
	public void oneWayMoveCodes() {
		GapsGameCtrl ctrl = deal(16, false, refusalDeck());
		assertEquals(0, ctrl.findGap(card(6, 0), 0, 2));
		assertEquals(0, ctrl.findGap(card(2, 2), 0, 0));
		// Slot taken; a card off the board (Aces are gaps); no line 4
		assertEquals(-5000, ctrl.findGap(card(6, 0), 0, 1));
		assertEquals(-5099, ctrl.findGap(card(1, 3), 0, 7));
		assertEquals(-5099, ctrl.findGap(card(6, 0), 4, 2));
		// Only a 2 starts a line; nothing follows a King; no matching left neighbour
		assertEquals(-5004, ctrl.findGap(card(3, 1), 0, 0));
		assertEquals(-5005, ctrl.findGap(card(12, 3), 0, 4));
		assertEquals(-5002, ctrl.findGap(card(12, 3), 0, 2));
		// -5001 (moved card is a gap) cannot happen: a card found on the board never has code -1
	}

	@Test
	public void twoWayMatchesTheRightNeighbourButNotBeforeATwo() {
		// The app always places the twos first in type 17, so a 2 right of a gap needs them off
		GapsGameCtrl ctrl = deal(17, false, refusalDeck());
		assertEquals(-5007, ctrl.findGap(card(9, 1), 0, 4));
		assertTrue(ctrl.moveCardToGap(card(12, 3), 0, 2));
		assertSame(card(12, 3), ctrl.snapshot().cardAt(0, 2));
	}

	@Test
	public void shuffleKeepsBuiltStartsAndItsCountSurvivesASavedRound() throws Exception {
		SolitaireGameRules rules = new SolitaireGameRules(16);
		rules.setGapsAutoPlaceTwos(true);
		GapsGameCtrl ctrl = new GapsGameCtrl();
		ctrl.start(rules);
		ctrl.getCardPackage().setCardSeed(99);
		ctrl.deal();
		GapsGameContext game = ctrl.snapshot();
		assertEquals(4, countGaps(game));
		assertTrue(moveAnyCard(ctrl));

		// The shuffle is unseeded: only what it must keep is checked
		assertTrue(ctrl.canFinish());
		ctrl.resetGame();
		assertEquals(2, game.getShuffleCount());
		assertFalse(ctrl.undo());
		assertEquals(4, countGaps(game));
		for (int line = 0; line < 4; line++) {
			assertSame(card(2, line), game.cardAt(line, 0));
		}

		// A battle round is saved as a serialized snapshot and resumed into a new controller
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(ctrl.getSavedContext());
		SolitaireSavedContext saved = (SolitaireSavedContext) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		GapsGameCtrl resumed = new GapsGameCtrl();
		resumed.startBattle("game", "round", rules, ctrl.getCardPackage(), saved, 0);
		assertEquals(2, resumed.snapshot().getShuffleCount());
		for (int i = 0; i < 52; i++) {
			assertSame(game.cardAt(i / 13, i % 13), resumed.snapshot().cardAt(i / 13, i % 13));
		}

		ctrl.resetGame();
		ctrl.resetGame();
		assertFalse(ctrl.canFinish());
	}

	/** Fills the first gap that some card can go to, as offered by getCardsInRange. */
	private static boolean moveAnyCard(GapsGameCtrl ctrl) {
		for (int line = 0; line < 4; line++) {
			for (int idx = 0; idx < 13; idx++) {
				if (ctrl.snapshot().cardAt(line, idx) == null && !ctrl.getCardsInRange(line, idx).isEmpty()) {
					return ctrl.moveCardToGap(ctrl.getCardsInRange(line, idx).get(0), line, idx);
				}
			}
		}
		return false;
	}

	/** Line 0 starts gap, 5D, gap, KS, gap, 2C, 9C, gap; the rest in a fixed order. */
	private static List<Card> refusalDeck() {
		List<Card> deck = new ArrayList<Card>();
		Card[] start = { card(1, 0), card(5, 0), card(1, 1), card(13, 3), card(1, 2), card(2, 1), card(9, 1), card(1, 3) };
		for (Card c : start) {
			deck.add(c);
		}
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 2; rank <= 13; rank++) {
				if (!deck.contains(card(rank, suit))) {
					deck.add(card(rank, suit));
				}
			}
		}
		return deck;
	}

	private static int countGaps(GapsGameContext game) {
		int gaps = 0;
		for (int line = 0; line < 4; line++) {
			for (int idx = 0; idx < 13; idx++) {
				if (game.cardAt(line, idx) == null) {
					gaps++;
				}
			}
		}
		return gaps;
	}

	private static Card card(int rank, int suit) {
		return SolitaireCardPackage.getCard(rank, suit);
	}

	/** Deals a fixed deck the way a battle round does: deal() keeps a valid given deck. */
	private static GapsGameCtrl deal(int type, boolean twosFirst, List<Card> deck) {
		SolitaireGameRules rules = new SolitaireGameRules(type);
		rules.setGapsAutoPlaceTwos(twosFirst);
		SolitaireCardPackage pack = new SolitaireCardPackage();
		assertTrue(pack.setDeck(deck));
		GapsGameCtrl ctrl = new GapsGameCtrl();
		ctrl.startBattle("game", "round", rules, pack, null, 0);
		ctrl.deal();
		return ctrl;
	}
}
