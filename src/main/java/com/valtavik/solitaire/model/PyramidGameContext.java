/*
 * Holds the state of a pyramid solitaire game: a 28-cell grid of card codes laid out as seven
 * rows, a stock, and up to three face-up packs whose last elements are the playable cards.
 * dealCardPack must run first, since it creates the grid and the packs that every other method
 * reads. Moves go through updateVisibleWaste and removeCards. updateVisibleWaste deals from the
 * stock or gathers the packs back into it. removeCards clears a lone type-13 card or a pair whose
 * ranks add to 13, and scores what the removal uncovers. isCardFree and isFreeCell decide what can
 * be played, and getHints uses them to list playable cards at a score cost.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PyramidGameContext extends SolitaireGameContext {

	/**
	 * Flattened pyramid of card codes, 28 cells for rows 0 to 6, where row r holds r + 1 cards; 0
	 * marks an empty cell, and every free and clear test relies on that.
	 */
	protected int grid[];

	/**
	 * Face-up piles fed from the stock; the last element is the only card that can be played from
	 * each. They are transient, so writeObject and readObject carry them as card id arrays.
	 */
	public transient LinkedList<Card> pack1;

	public transient LinkedList<Card> pack2;

	public transient LinkedList<Card> pack3;
	
	/**
	 * Score added for every removal: once for a single card, twice for a pair.
	 */
	private static int cleanPoints = 50;
	
	/**
	 * Added for each grid card that a removal leaves uncovered; the Alt value applies instead when
	 * the rules hide blocked pyramid cards.
	 */
	private static int freeCardPoints = 100;
	
	private static int freeCardPointsAlt = 135;
	
	/**
	 * Extra for a pair whose cards both come from the grid; emptyGridBonus is for a pair with
	 * neither card on the grid.
	 */
	private static int gridBonus = 40;
	
	private static int emptyGridBonus = 50;

	/**
	 * Bonus for clearing a row, indexed by row number: clearing the single-card top row 0 gives
	 * 2000, the bottom row 6 gives 100.
	 */
	private static int[] lineBonuses = { 2000, 1500, 1000, 750, 500, 250, 100 };
	
	private static final long serialVersionUID = -2933303705516500901L;

	public PyramidGameContext(SolitaireGameRules gameRules, int difficulty) {
		super(gameRules, difficulty);
	}

	@Override
	public final void dealCardPack(SolitaireCardPackage solitaireCardPackage) {

		// Deals the first 28 cards of the package deck row by row into the grid, so the deck needs
		// at least 28 cards or remove(0) throws.
		grid = new int[28];

		// Deal first

		for (int j = 0; j < 7; j++) {
			for (int i = 0; i <= j; i++) {
				grid[gridIndex(j, i)] = solitaireCardPackage.getDeck().remove(0).getCode();
			}
		}

		pack1 = new LinkedList<Card>();
		pack2 = new LinkedList<Card>();
		pack3 = new LinkedList<Card>();

		// Place rest of deck in stock

		stock.addAll(solitaireCardPackage.getDeck());

		// Clearing the package deck leaves each dealt card only in the grid or the stock of this
		// game.
		solitaireCardPackage.getDeck().clear();
	}

	// Index in the flattened pyramid, where row n holds n + 1 cards
	private static int gridIndex(int round, int col) {
		// Example: row 3, column 1 gives 1 + 3 * 4 / 2 = 7; row 6 spans cells 21 to 27.
		return col + (round * (round + 1)) / 2;
	}

	public final Card cardAt(int round, int col) {
		// Looks the code up through SolitaireCardPackage.getCardById, which gives whatever card is
		// registered for that code, or null if none is.
		return SolitaireCardPackage.getCardById(grid[gridIndex(round, col)]);
	}

	@Override
	public final boolean canDraw() {

		// A limit of 0 means the stock may be run through any number of times; otherwise drawing
		// stops once that many passes have ended.
		if (getGameRules().getMaxPackFinished() != 0) {

			if (getNumPacksFinished() >= getGameRules().getMaxPackFinished()) {
				return false;
			}
		}

		// With no limit reached, drawing is possible while any card remains in the stock or in a
		// pack, since an empty stock can be refilled from the packs.
		return !(stock.isEmpty() && pack1.isEmpty() && pack2.isEmpty() && pack3.isEmpty());
	}

	public final boolean updateVisibleWaste() {

		// An empty stock means a redeal: if canDraw allows it the packs are emptied back into the
		// stock, otherwise nothing changes and false is returned.
		if (stock.isEmpty()) {

			if (canDraw()) {

				// Takes the top of pack1, pack2 and pack3 in turn each round. Example: pack1 [a,
				// b], pack2 [c], pack3 [] puts b, c, a into the stock, and the next draw takes a
				// from its end.
				while (!pack1.isEmpty() || !pack2.isEmpty() || !pack3.isEmpty()) {

					if (!pack1.isEmpty()) {
						stock.add(pack1.removeLast());
					}

					if (!pack2.isEmpty()) {
						stock.add(pack2.removeLast());
					}

					if (!pack3.isEmpty()) {
						stock.add(pack3.removeLast());
					}
				}
				
				registerMove();

				// Redeals after at least one finished pass cost 300 with two open packs or 500
				// with three; other settings cost nothing.
				if (getGameRules().getNumPyramidOpen() == 2 && getNumPacksFinished() > 0) {

					addScore(-300);

				} else if (getGameRules().getNumPyramidOpen() == 3 && getNumPacksFinished() > 0) {

					addScore(-500);
				}
			} else {

				return false;
			}

		} else {

			// Deals one card from the stock end to each pack in order, pack3 only when the rules
			// open more than two, stopping early if the stock runs out.
			pack1.add(stock.removeLast());

			if (!stock.isEmpty()) {

				pack2.add(stock.removeLast());

				if (!stock.isEmpty() && getGameRules().getNumPyramidOpen() > 2) {
					pack3.add(stock.removeLast());
				}
			}
			
			// Emptying the stock ends a pass, which counts against getMaxPackFinished in canDraw
			// and against the time bonus.
			if (stock.isEmpty()) {
				incrementPacksFinished();
			}
			
			registerMove();
		}
		
		return true;
	}

	/**
	 * Tries a move with card1 and an optional card2 and returns whether it was made; a false
	 * return changes nothing. Cards are matched by identity, so they must be the registered Card
	 * instances.
	 */
	public final boolean removeCards(Card card1, Card card2) {

		// A free card of figure type 13 is removed alone and card2 is ignored; a pack top just
		// leaves its pack, while a grid card also earns the row and uncover bonuses.
		if (card1.getFigure().getType() == 13 && isCardFree(card1)) {

			int[] pos;
			int otherScore = 0;
			
			if (!pack1.isEmpty() && pack1.getLast() == card1) {				
				
				pack1.removeLast();
			
			} else if (!pack2.isEmpty() && pack2.getLast() == card1) {				
				
				pack2.removeLast();
			
			} else if (!pack3.isEmpty() && pack3.getLast() == card1) {
				
				pack3.removeLast();
			
			} else if ((pos = findPosition(card1)) != null && isFreeCell(pos[0], pos[1])) {
				
				// Here is where the points are earned :
				// + Line clean benfit
				// + free cells under and right under
				// + clean points
				
				grid[gridIndex(pos[0], pos[1])] = 0;
				
				if (isRowClear(pos[0])) {	

					otherScore += lineBonuses[pos[0]];				
				}
				
				if (pos[0] > 0) {
					
					// Removing (r, c) can only uncover the two cells above it, (r - 1, c - 1) and
					// (r - 1, c); isFreeCell rejects column -1 when c is 0.
					if (isFreeCell(pos[0] - 1, pos[1] - 1)) {								
						
						otherScore += getGameRules().isHidePyramidBlockedCards() ? freeCardPointsAlt : freeCardPoints;						
					} 
					if (isFreeCell(pos[0] - 1, pos[1])) {							
						
						otherScore += getGameRules().isHidePyramidBlockedCards() ? freeCardPointsAlt : freeCardPoints;						
					} 					
				}				
			}
			
			registerMove();
			
			// A lone pack card still earns the 50 clean points.
			addScore(cleanPoints + otherScore);
			
			return true;
		}

		// Without a second card only the single-card rule can apply.
		if (card2 == null) {						
			return false;
		}

		// Both cards must be free and their ranks must sum to 13.
		if (card1.getRank() + card2.getRank() == 13 && isCardFree(card1) && isCardFree(card2)) {
						

			// Each pack is checked on its own, so two matching tops lying in different packs are
			// both removed.
			if (!pack1.isEmpty() && (pack1.getLast() == card1 || pack1.getLast() == card2)) {
				
				
				pack1.removeLast();
			}

			if (!pack2.isEmpty() && (pack2.getLast() == card1 || pack2.getLast() == card2)) {
				
				pack2.removeLast();
			}

			if (!pack3.isEmpty() && (pack3.getLast() == card1 || pack3.getLast() == card2)) {
				
				pack3.removeLast();
			}

			int otherScore = 0;
			// Here is where the points are earned :
			// + Line clean benfit
			// + free cells under and right under
			// + clean points
			
			int[] pos;
			
			// Card 1
			
			if ((pos = findPosition(card1)) != null) {
			
				// Here is where the points are earned :
				// + Line clean benfit
				// + free cells under and right under
				// + clean points
				
				grid[gridIndex(pos[0], pos[1])] = 0;
				
												
				if (isRowClear(pos[0])) {	
					
					otherScore += lineBonuses[pos[0]];									
				}
				
				if (pos[0] > 0) {
					
					if (isFreeCell(pos[0] - 1, pos[1] - 1)) {						
						
						otherScore += getGameRules().isHidePyramidBlockedCards() ? freeCardPointsAlt : freeCardPoints;
					} 
					if (isFreeCell(pos[0] - 1, pos[1])) {
						
						otherScore += getGameRules().isHidePyramidBlockedCards() ? freeCardPointsAlt : freeCardPoints;
					} 					
				}				
			}
			   
			
			// Card 2
			int[] pos2;
			
			// card2 is cleared after card1, so a cell covered by both counts once, on the second
			// check. Example with the Alt rule off: removing (6, 2) then (6, 3) frees (5, 2) only
			// on the second check, so otherScore is 100 + gridBonus 40 = 140 and the score rises
			// by 240.
			if ((pos2 = findPosition(card2)) != null) {
				
				grid[gridIndex(pos2[0], pos2[1])] = 0;
								
								
				if (isRowClear(pos2[0])) {	
					
					otherScore += lineBonuses[pos2[0]];										
				}
				
				if (pos2[0] > 0) {
					
					if (isFreeCell(pos2[0] - 1, pos2[1] - 1)) {
						
						otherScore += getGameRules().isHidePyramidBlockedCards() ? freeCardPointsAlt : freeCardPoints;
					} 
					if (isFreeCell(pos2[0] - 1, pos2[1])) {
						
						otherScore += getGameRules().isHidePyramidBlockedCards() ? freeCardPointsAlt : freeCardPoints;
					} 					
				}
			} 
			
			// Bonus when both cards come from the grid, or both from the packs
			if (pos != null && pos2 != null) {
				otherScore += gridBonus;
			} else if (pos == null && pos2 == null) {
				otherScore += emptyGridBonus;
			}
			
			registerMove();
			
			// Example: a pair taken from two packs with nothing uncovered adds 100 + 50 = 150.
			addScore(2*cleanPoints + otherScore);			

			return true;
		}

		return false;
	}

	/**
	 * Scans from gridIndex(row, 0) up to but not including gridIndex(row, row + 1), the first cell
	 * of the next row; any positive code means occupied.
	 */
	private boolean isRowClear(int row) {

		int cellIndex = gridIndex(row, 0);
		int endIndex = gridIndex(row, row + 1);

		for (; cellIndex < endIndex; cellIndex++) {

			if (grid[cellIndex] > 0) {

				return false;
			}
		}

		return true;
	}

	@Override
	public final boolean isWon() {

		// Won only when all seven rows are empty and no card is left in the stock or in any pack.
		for (int round = 0; round < 7; round++) {

			if (!isRowClear(round)) {

				return false;
			}
		}

		return stock.isEmpty() && pack1.isEmpty() && pack2.isEmpty() && pack3.isEmpty();
	}

	/**
	 * Row-major search for the card's code; null means the card is not on the grid, for example
	 * because it lies in a pack or was removed.
	 */
	private int[] findPosition(Card card) {

		int id = card.getCode();
	
		for (int i = 0; i < 7; i++) {

			for (int j = 0; j <= i; j++) {

				if (grid[gridIndex(i, j)] == id) {

					return new int[] { i, j };
				}
			}
		}
		return null;
	}

	@Override
	public final List<Hint> getHints() {

		List<Hint> result = new ArrayList<Hint>(10);
		List<Hint> freePacks = new ArrayList<Hint>(20);

		Card pack1Card = pack1.isEmpty() ? null : pack1.getLast();
		Card pack2Card = pack2.isEmpty() ? null : pack2.getLast();
		Card pack3Card = pack3.isEmpty() ? null : pack3.getLast();

		if (pack1Card != null) {

			if (pack1Card.getFigure().getType() == 13) {

				addUniqueHint(result, Hint.forTarget(pack1Card, 0));

			} else {

				freePacks.add(Hint.forTarget(pack1Card, 0));
			}
		}

		if (pack2Card != null) {

			if (pack2Card.getFigure().getType() == 13) {

				addUniqueHint(result, Hint.forTarget(pack2Card, 1));

			} else {

				freePacks.add(Hint.forTarget(pack2Card, 1));
			}
		}

		if (pack3Card != null) {

			if (pack3Card.getFigure().getType() == 13) {

				addUniqueHint(result, Hint.forTarget(pack3Card, 2));

			} else {

				freePacks.add(Hint.forTarget(pack3Card, 2));
			}
		}

		for (int i = 0; i < 7; i++) {

			for (int j = 0; j <= i; j++) {

				if (isFreeCell(i, j)) {

					Card cell = SolitaireCardPackage.getCardById(grid[gridIndex(i, j)]);

					// Skips a cell whose code has no registered card.
					if (cell == null) {
						continue;
					}

					if (cell.getFigure().getType() == 13) {
						addUniqueHint(result, Hint.forPosition(cell, i, j));
					} else {
						freePacks.add(Hint.forPosition(cell, i, j));
					}
				}
			}
		}

		// Every ordered pair of distinct free cards is checked, so each matching pair is seen
		// twice; addUniqueHint keeps each card once.
		for (Hint hint1 : freePacks) {

			for (Hint hint2 : freePacks) {

				if (hint1.card != hint2.card && hint1.card.getRank() + hint2.card.getRank() == 13) {

					addUniqueHint(result, hint1);
					addUniqueHint(result, hint2);
				}
			}
		}
		
		// The 100-point cost and the advice count apply only when at least one hint is found.
		if (!result.isEmpty()) {
			addScore(-100);			
			incrementAdvices();
		}

		return result;
	}

	/**
	 * Duplicates are judged by card identity, and the first hint for a card wins, so a card keeps
	 * its earliest pack target or grid position.
	 */
	private static void addUniqueHint(List<Hint> hints, Hint hint) {

		for (Hint h : hints) {

			if (h.card == hint.card) {
				return;
			}
		}

		hints.add(hint);
	}

	@Override
	protected final int computeTimeBonus() {

		// The defaults 130 and 20 apply unless the rules show blocked cards and are pyramid rules.
		// Example: duration 90000 with the defaults, 1 finished pass, 2 undos, 40 moves and 0
		// retries gives (210 - 90) * 130 = 15600, minus 1000 + 200 + 800, so 13600.
		int multiplier = 130;
		int cardBonus = 20;

		if (!getGameRules().isHidePyramidBlockedCards() && getGameRules().isPyramid()) {

			multiplier = 100;
			cardBonus = 30;
		}

		int timeBonus, result;

		// Durations past 210000 give 0 before the multiplier, and the final max keeps the bonus
		// from going negative.
		timeBonus = (int) Math.max(0L, 210L - getGameDuration() / 1000L);
		timeBonus *= multiplier;
		result = timeBonus - (getNumPacksFinished() * 1000 + getNumUndos() * 100 + getNumMoves() * cardBonus + getNumRetries() * 300);

		return Math.max(0, result);
	}

	/**
	 * Pack tops are checked by identity before the grid, so a card on a pack never reaches the
	 * grid search.
	 */
	public final boolean isCardFree(Card card1) {

		if (!pack1.isEmpty() && pack1.getLast() == card1) {
			
			return true;			
		}

		if (!pack2.isEmpty() && pack2.getLast() == card1) {
		
			return true;	
		}

		if (!pack3.isEmpty() && pack3.getLast() == card1) {
			
			return true;
		}
		
		int[] position = findPosition(card1);
		
		if (position != null) {
			return isFreeCell(position[0], position[1]);
		}
		
		return false;
	}

	/**
	 * A cell is free when it holds a card and both cells below it, (round + 1, col) and (round +
	 * 1, col + 1), are empty; the bottom row has nothing below it.
	 */
	public final boolean isFreeCell(int round, int col) {

		if (round < 0 || round > 6 || col < 0 || col > round) {
			return false;
		}

		if (grid[gridIndex(round, col)] == 0) {
			return false;
		}
		
		if (round >= 6) {
			return true;
		}

		return grid[gridIndex(round + 1, col)] == 0 &&
				grid[gridIndex(round + 1, col + 1)] == 0;
	}

	@Override
	public final void restoreSavedContext(SolitaireSavedContext savedContext) {

		// The superclass restores its own state first; the cast throws ClassCastException for any
		// other saved context type.
		super.restoreSavedContext(savedContext);

		PyramidSavedContext pyramidSavedContext = (PyramidSavedContext) savedContext;

		// The grid is copied into a fresh array, but the pack lists are taken over as they are, so
		// this game and the saved context share them from here on.
		grid = new int[28];

		System.arraycopy(pyramidSavedContext.grid, 0, grid, 0, pyramidSavedContext.grid.length);

		this.pack1 = pyramidSavedContext.pack1;
		this.pack2 = pyramidSavedContext.pack2;
		this.pack3 = pyramidSavedContext.pack3;
	}

	/**
	 * Default fields, grid among them, go first, then the three packs as id arrays; readObject
	 * must read them back in this same order.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(CardConverter.toIdArray(pack1));
		oos.writeObject(CardConverter.toIdArray(pack2));
		oos.writeObject(CardConverter.toIdArray(pack3));
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		pack1 = CardConverter.toCardList((int[]) ois.readObject());
		pack2 = CardConverter.toCardList((int[]) ois.readObject());
		pack3 = CardConverter.toCardList((int[]) ois.readObject());
	}

	/**
	 * Star thresholds rise from 8000 for one star to 25000 for four.
	 */
	@Override
	protected final int getFourStarScore() {
		return 25000;
	}

	@Override
	protected final int getOneStarScore() {
		return 8000;
	}

	@Override
	protected final int getThreeStarScore() {
		return 22500;
	}

	@Override
	protected final int getTwoStarScore() {
		return 16000;
	}

	@Override
	protected final int getUndoPenalty() {
		return -250;
	}
}
