package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** 
 * Game context for Canfield.
 * - The tableau has 4 columns, each dealt one visible card.
 * - 13 cards are put in a reserve; its top card can be played on the 
 *   foundations or on a tableau column.
 * - The next card of the deck starts its foundation and sets the base rank 
 *   for all the foundations; the remaining cards go into the stock.
 * - Foundations are built up by suit and wrap (K-A-2-...).
 * - Tableau is built down by alternating colors and wraps (A-K-Q-...).
 */
public class CanFieldGameContext extends SolitaireGameContext {

	/**
	 * The serial version ID for this class.
	 */
	private static final long serialVersionUID = 5790826186296650925L;

	/* Reserve cards */ 
	protected transient LinkedList<Card> reserve;
	
	/**
	 * Value of the foundation base card.
	 */
	protected int finalSlotStartRank;

	
	public CanFieldGameContext(SolitaireGameRules gameRules, int gameVariantId) {
		super(gameRules, gameVariantId);
	}
	
	
	@Override
	protected final void initialize() {
		super.initialize();
		
		// reserve is transient, so it is rebuilt here for new games and by readObject after
		// deserialization.
		reserve = new LinkedList<>();
	}
	
	public final int getReserveSize() {
		return reserve.size();
	}
	
	public final int getFinalSlotStartRank() {
		return finalSlotStartRank;
	}
	
	public final Card getReserveTop() {
		// The last element of the reserve list is its playable top card.
		return (reserve.isEmpty())? null : reserve.getLast();
	}
	
	@Override
	public final void dealCardPack(SolitaireCardPackage pack) {
		// Columns take their cards from the front of the deck, while the reserve and base card
		// take theirs from the back. The deck needs at least 4 + 13 + 1 = 18 cards.
		for (CardColumn column : getColumns()) {
			column.deal(pack);
		}
		
		// The last 13 cards are put in the reserve
		for (int i = 0; i < 13; ++i) {
			reserve.add(pack.getDeck().removeLast());
		}
	
		// The next card of the deck is used as base for the foundations
		Card baseCard = pack.getDeck().removeLast();
		// The base card goes on its own foundation, so that suit starts one card ahead of the
		// others.
		getFoundation(baseCard.getSuit()).add(baseCard);
		this.finalSlotStartRank = baseCard.getRank();
		
		// All the remaining cards go into the stock
		stock.addAll(pack.getDeck());
		// Clearing the pack leaves every card owned by exactly one pile.
		pack.getDeck().clear();
	}
	
	/**
	 * Foundations wrap around while building up 
	 * (K-A-2-...).
	 */
	@Override
	public final boolean canPlaceOnFoundation(Card card) {
		if (card == null)
			return false;
		
		LinkedList<Card> foundation = getFoundation(card.getSuit());
		// An empty foundation accepts only the base rank: start rank 7 gives previousRank 6, so a
		// 7 is required. A start rank of 1 gives 0, so an ace is required.
		int previousRank = finalSlotStartRank - 1;
		if (!foundation.isEmpty())
			previousRank = foundation.getLast().getRank();
		
		// If "previousRank" is 13 (the foundation ends with 
		// a king), then we need an ace for building up again...
		int nextRank = (previousRank != 13)? (previousRank + 1) : 1;
		
		return (card.getRank() == nextRank);
	}
	
	@Override
	public final boolean canPlaceOnColumn(Card topCard, int targetColumn) {
		if (topCard == null)
			return false;
		if (targetColumn >= columns.size())
			return false;
		
		Card targetTopCard = columns.get(targetColumn).getTopCard();
		// An empty column accepts any card, because requiresKingOnEmpty is false.
		if (targetTopCard == null)
			return true;
		
		if (Color.isBlack(targetTopCard.getSuit()) == Color.isBlack(topCard.getSuit()))
			return false;
		
		// If targetTopRank is 1 (the column ends with an ace), 
		// then we need a king for building down again...
		int nextRank = (targetTopCard.getRank() != 1)? (targetTopCard.getRank() - 1) : 13;
		
		return (topCard.getRank() == nextRank); // Otherwise, we only need a normal one-rank-gap
	}
	
	//
	// RESERVE METHODS
	// ---------------	
	public final LinkedList<Card> getReserve() {
		return reserve;
	}
	
	private boolean isReserveTop(Card card) {
		return ((!reserve.isEmpty()) && (reserve.getLast() == card)); 
	}
	
	public final boolean moveReserveTopToColumn(Card card, int destColumn) {
		if (isReserveTop(card) && canPlaceOnColumn(card, destColumn)) {
			CardColumn column = columns.get(destColumn);
			// The card leaves the reserve before scoring, so the isEmpty check below reflects this
			// move. Emptying the reserve scores 45 + 500 = 545.
			reserve.removeLast();
			column.addCard(card);
			registerMove();
			
            int cardScore = 45;
			if (reserve.isEmpty()) {
				cardScore += 500;
			}

            addScore(cardScore);

			return true;
		}
		else 
			return false;
	}
	
	
	public final boolean moveReserveTopToFoundation(Card card) {
		if (isReserveTop(card) && canPlaceOnFoundation(card)) {
			LinkedList<Card> foundation = getFoundation(card.getSuit());

			// The card is added before getFoundationScore, so a foundation completed by this card
			// counts as 13 cards. The highest possible total is 410 + 500 = 910.
			foundation.addLast(card);
			reserve.removeLast();

			registerMove();

            int cardScore = getFoundationScore(card.getSuit());

			if (reserve.isEmpty()) {
                cardScore += 500;
            }

            addScore(cardScore);

			return true;
		}
		else
			return false;
	}
	
	
	@Override
	protected final CardColumn createColumn(int columnIndex) {
		// One face-up card and no hidden cards per column.
		return new CardColumn(1, (byte) 0); // Every column initially has just one card
	}
	
	
	@Override
	public final boolean isAutoFinishable() {
		// Every check below must pass, or auto-finish is refused.
		if (finished)
			return false;
		
		// The stock must be empty and the waste may hold at most one card
		if (!stock.isEmpty() || (waste.size() > 1))
			return false;
			
		// At most one card may remain in the reserve
		if (reserve.size() > 1)
			return false;
		
		// No column may have hidden cards
		for (CardColumn column : columns) {
			if (!column.getHiddenCards().isEmpty())
				return false;
		}
		
		return true;
	}
	
	
	@Override
	public final List<Hint> getHints() {
		List<Hint> hints = new ArrayList<>(10);
		
		// 1. Move top of waste
		Card wasteTop = (waste.isEmpty())? null : waste.getLast();
		if (wasteTop != null) {
			boolean canPlace = false;
			if (canPlaceOnFoundation(wasteTop)) {
				// At most one hint per source: a foundation hint suppresses the column search.
				hints.add(Hint.forCard(wasteTop));
				canPlace = true;
			}
			
			// Otherwise, look for a column accepting it
			if (!canPlace) {
				for (int i = 0; i < 4; ++i) {
					if (canPlaceOnColumn(wasteTop, i)) {
						hints.add(Hint.forCard(wasteTop));
						break;
					}
				}
			}
		}					
			
		// 2. Move top of reserve
		Card reserveTop = (reserve.isEmpty())? null : reserve.getLast();
		if (reserveTop != null) {
			boolean canPlace = false;
			if (canPlaceOnFoundation(reserveTop)) {
				hints.add(Hint.forAutoMove(reserveTop));
				canPlace = true;
			}
			
			// Otherwise, look for a column accepting it
			if (!canPlace) {
				for (int i = 0; i < 4; ++i) {
					if (canPlaceOnColumn(reserveTop, i)) {
						hints.add(Hint.forAutoMove(reserveTop));
						break;
					}
				}
			}
		}			
			
		// 3. Move top or visible sequence of a column
		for (int i = 0, size = columns.size(); i < size; ++i) {
			CardColumn column = columns.get(i);
			// getTopCard returns null on an empty column, and canPlaceOnFoundation rejects null.
			if (canPlaceOnFoundation(column.getTopCard()))
				hints.add(Hint.forColumn(column.getTopCard(), i));
				
			if (!column.getVisibleCards().isEmpty()) {
				// Index 0 is the deepest visible card, so this tests moving the whole visible
				// stack.
				Card visTopCard = column.getVisibleCards().get(0);
				// Indices past the column count are rejected by canPlaceOnColumn.
				for (int j = 0; j < 7; ++j) {
					if (j != i) {
						if (canPlaceOnColumn(visTopCard, j)) {
							hints.add(Hint.forColumn(visTopCard, i));
							break;
						}
					}
				}
			}
		}
			
		// No free slots in canfield!!! 
		
		if (!hints.isEmpty()) {
			// Each call that finds hints costs 100 points and counts one advice, even if it is
			// repeated.
			this.addScore(-100);
			this.incrementAdvices();
		}
		
		return hints;
	}
	
	
	@Override
	protected final int getFoundationScore(int foundationSuit) {
		// Completing a suit scores 410, and any other foundation card scores 60.
		return (getFoundation(foundationSuit).size() == 13)? 410 : 60;
	}
	
	
	@Override
	public final void restoreSavedContext(SolitaireSavedContext savedContext) {
		super.restoreSavedContext(savedContext);
		
		CanfieldSavedContext canFieldSavedContext = (CanfieldSavedContext) savedContext;
		// The list is copied, so moves after restoring leave the saved context unchanged.
		this.reserve = new LinkedList<>(canFieldSavedContext.reserve);
		this.finalSlotStartRank = canFieldSavedContext.finalSlotStartRank;
	}
	
	
	//
	// SERIALIZATION METHODS
	// ---------------------
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The transient reserve is written as a card id array after the default fields. readObject
		// must read it in the same order.
		out.writeObject(CardConverter.toIdArray(reserve));
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		reserve = CardConverter.toCardList((int[]) in.readObject());
	}

	
	@Override
	protected final boolean requiresKingOnEmpty() {
		return false;
	}
	
	@Override
	protected final int getNumColumns() {
		return 4;
	}
	
	@Override
	protected final int getFourStarScore() {
		return 15000;
	}
	
	@Override
	protected final int getThreeStarScore() {
		return 13000;
	}
	
	@Override
	protected final int getTwoStarScore() {
		return 10000;
	}
	
	@Override
	protected final int getOneStarScore() {
		return 7500;
	}

}
