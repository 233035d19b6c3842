/*
 * Holds one tableau column as two stacks: face-down cards beneath face-up ones. deal() fills the
 * column from the front of the pack's deck, using counts fixed at construction. Play then adds
 * cards on top, removes moved cards, and turns up the last hidden card once no visible card is
 * left. findRunStart and getLongestRun measure descending runs among the visible cards, and
 * FreeCellGameContext uses findRunStart for hints. Both lists are transient and are serialised as
 * card-id arrays.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class CardColumn implements Serializable {

	private static final long serialVersionUID = 9024786747079973597L;

	// L'ultima carta della lista di carte visibili é quella in cima
	private transient LinkedList<Card> hiddenCards;
	private transient LinkedList<Card> visibleCards;
	
	/**
	 * Number of cards dealt face up; it stays 1 unless the two-argument constructor sets it.
	 */
	private int numOriginalVisibles = 1;
	private int numOriginalHidden;
	
	public CardColumn(int numHidden) {
		
		hiddenCards = new LinkedList<>();
		visibleCards = new LinkedList<>();
		
		this.numOriginalHidden = numHidden;
	}
	
	/**
	 * The byte argument only selects this overload; such a column is dealt no hidden cards and
	 * numVisibles face-up cards.
	 */
	public CardColumn(int numVisibles, byte ignored) {
		
		hiddenCards = new LinkedList<>();
		visibleCards = new LinkedList<>();
		
		this.numOriginalHidden = 0;
		this.numOriginalVisibles = numVisibles;
	}
	
	public CardColumn(CardColumn other) {

		this.numOriginalHidden = other.numOriginalHidden;
		
		// New lists are built, so the two columns can change independently while sharing Card
		// objects.
		hiddenCards = new LinkedList<>(other.hiddenCards);
		visibleCards = new LinkedList<>(other.visibleCards);
	}

	/**
	 * Replaces the cards of this column with those of another column.
	 */
	protected void copyFrom(CardColumn other) {
		this.hiddenCards.clear();
		this.hiddenCards.addAll(other.hiddenCards);
		
		this.visibleCards.clear();
		this.visibleCards.addAll(other.visibleCards);
	}


	/**
	 * Walks the visible cards from the top down and counts links where the lower card is one rank
	 * higher and the suits meet the colour rule (alternating or same colour). It returns the
	 * longest count of links, not of cards: top to bottom 5, 6, 7 in alternating colours gives 2.
	 * A break resets the count, and an empty or single-card column gives 0.
	 */
	public int getLongestRun(boolean alternateColors) {
		int runLength = 0;
		int maxRunLength = 0;
		Card prevCard = null;
		
		for (int i = visibleCards.size() - 1; i >= 0; --i) {
			Card card = visibleCards.get(i);
			
			if (prevCard != null) { 
				if (((!Color.isDifferentColor(prevCard.getSuit(), card.getSuit()) && !alternateColors) || 
					( Color.isDifferentColor(prevCard.getSuit(), card.getSuit()) &&  alternateColors)) && 
					card.getRank() == (prevCard.getRank() + 1)) {
					++runLength;
					maxRunLength = Math.max(runLength, maxRunLength);
				}
				else {
					prevCard = card;
					runLength = 0;
					continue;
				}
			}
			
			prevCard = card;
		}
		
		return maxRunLength;
	}
	
	
	public final void deal(SolitaireCardPackage cardPackage) {
		
		// Cards come from the front of the deck, hidden ones first, so the first card removed lies
		// at the bottom of the column.
		for (int i = 0; i < numOriginalHidden; ++i) {
			hiddenCards.add(cardPackage.getDeck().remove(0));
		}
			
		for (int j = 0; j < numOriginalVisibles; ++j) {
			visibleCards.add(cardPackage.getDeck().remove(0));
		}
	}
	
	
	public final void addCard(Card card) {
		visibleCards.add(card);
	}
	
	
	public final void addCards(List<Card> cardsToAdd) {
		visibleCards.addAll(cardsToAdd);
	}
	
	
	protected final Card removeTopCard() {
		return !visibleCards.isEmpty()? visibleCards.removeLast() : null;
	}
	
	
	/**
	 * Each card is removed by its last equal occurrence among the visible cards, and hidden cards
	 * are never touched. The result is true only when showNewTop is set and revealCard turned a
	 * card over.
	 */
	public final boolean removeCards(List<Card> cardsToRemove, boolean showNewTop) {
		for (Card card : cardsToRemove) {
			visibleCards.removeLastOccurrence(card);
		}
		
		return (showNewTop)? revealCard() : false;
	}
	
	
	public boolean revealCard() {
		// A hidden card is turned up only when no visible card is left, and the one nearest the
		// top is taken.
		if (visibleCards.isEmpty() && !hiddenCards.isEmpty()) {
	        visibleCards.addLast(hiddenCards.removeLast());

            return true;
		} else {
			return false;
		}
	}
	
	
	public final Card getTopCard() {
		return (visibleCards.isEmpty())? null : visibleCards.getLast();
	}
	
	/**
	 *  Index of the first card of the run that ends with the top card 
	 *  of the column, or -1 if there are no visible cards.
	 */
	protected int findRunStart(boolean alternateColors) {
		if (visibleCards.isEmpty()) {
			return -1;
		}
		
		// 
		// Here the cards are checked in reverse order, and when the 
		// descending run breaks, the index of the previously scanned 
		// card is returned
		//
		int result = visibleCards.size() - 1;
		Card predecessor = null;
		
		// Example with alternating colours: visible cards 9, 8, 7 from bottom to top. Walking down
		// from index 2 moves the result to 1 and then to 0, so the whole stack is the run and 0 is
		// returned. On a break, the index of the card scanned just before is returned.
		for (int i = result; i >= 0; --i) {
			Card current = visibleCards.get(i);
			
			if (predecessor != null) {
				int newColor = current.getSuit();
				int prevColor = predecessor.getSuit();
				
				boolean colorCondition = 
						(alternateColors && Color.isDifferentColor(newColor, prevColor)) || 
				        (!alternateColors && !Color.isDifferentColor(newColor, prevColor));
				
				if (colorCondition && (current.getRank() == predecessor.getRank() + 1)) {
					result = i;
				}
				else {
					return result;
				}
			}
			
			predecessor = current;
		}
		
		return result;		
	}
	
	public final LinkedList<Card> getVisibleCards() {
		return visibleCards;
	}
	
	
	public final LinkedList<Card> getHiddenCards() {
		return hiddenCards;
	}
	
	
	public final boolean isEmptyColumn() {
		return visibleCards.isEmpty() && hiddenCards.isEmpty();
	}
	

	/*
	 * SERIALIZATION METHODS
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Hidden ids are written first and visible ids second; readObject reads them in the same
		// order, so the two methods must change together.
		out.defaultWriteObject();
		out.writeObject(CardConverter.toIdArray(hiddenCards));
		out.writeObject(CardConverter.toIdArray(visibleCards));
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		hiddenCards = CardConverter.toCardList((int[]) in.readObject());
		visibleCards = CardConverter.toCardList((int[]) in.readObject());
	}
}
