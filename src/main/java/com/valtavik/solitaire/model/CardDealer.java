/*
 * Deals a solitaire package so that the seven cards of one row from a fixed, static table of
 * seven-card rows sit at set places in an otherwise shuffled deck. deal resets the package deck
 * and uses the row index stored on the package, or draws one and stores it. It then takes that
 * row's cards out of the deck and shuffles the row and the remaining cards with two separate seeds
 * taken from the package. Finally it inserts the row's cards at indices 0, 2, 5, 9, 14, 20 and 27.
 * The table is shared by every call, and deal only reads it; it shuffles a copy of the chosen row.
 */
package com.valtavik.solitaire.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.valtavik.solitaire.util.RandomUtils;

/**
 * Distribution
 * */
public final class CardDealer {
	/** Disposition */
	private static Card[][] layouts = new Card[][] {{SolitaireCardPackage.DIAMONDS_TWO, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.CLUBS_TWO, SolitaireCardPackage.HEARTS_QUEEN},
		{SolitaireCardPackage.SPADES_TWO, SolitaireCardPackage.CLUBS_THREE, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.HEARTS_TWO, SolitaireCardPackage.HEARTS_TEN, SolitaireCardPackage.SPADES_ACE},
		{SolitaireCardPackage.HEARTS_TWO, SolitaireCardPackage.SPADES_THREE, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.SPADES_KING, SolitaireCardPackage.HEARTS_FOUR, SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.HEARTS_SEVEN},
		{SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.SPADES_THREE, SolitaireCardPackage.CLUBS_JACK, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.HEARTS_SIX},	
		{SolitaireCardPackage.CLUBS_THREE, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.DIAMONDS_SEVEN, SolitaireCardPackage.CLUBS_TEN, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.DIAMONDS_TWO},
		{SolitaireCardPackage.DIAMONDS_FOUR, SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.CLUBS_JACK, SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.CLUBS_TWO, SolitaireCardPackage.HEARTS_JACK},					
		{SolitaireCardPackage.CLUBS_FOUR, SolitaireCardPackage.SPADES_THREE, SolitaireCardPackage.CLUBS_TEN, SolitaireCardPackage.DIAMONDS_SEVEN, SolitaireCardPackage.DIAMONDS_JACK, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.CLUBS_NINE},
		{SolitaireCardPackage.HEARTS_FOUR, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.DIAMONDS_SIX, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.SPADES_FOUR, SolitaireCardPackage.HEARTS_QUEEN, SolitaireCardPackage.DIAMONDS_KING},
		{SolitaireCardPackage.DIAMONDS_FIVE, SolitaireCardPackage.DIAMONDS_TWO, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.HEARTS_EIGHT, SolitaireCardPackage.HEARTS_THREE},
		{SolitaireCardPackage.CLUBS_FIVE, SolitaireCardPackage.HEARTS_FOUR, SolitaireCardPackage.CLUBS_FOUR, SolitaireCardPackage.SOLITAIRE, SolitaireCardPackage.DIAMONDS_KING, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.SPADES_TWO},
		{SolitaireCardPackage.SPADES_FIVE, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.DIAMONDS_NINE, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.DIAMONDS_SEVEN, SolitaireCardPackage.CLUBS_THREE},
		{SolitaireCardPackage.HEARTS_FIVE, SolitaireCardPackage.HEARTS_EIGHT, SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.DIAMONDS_FOUR},	
		{SolitaireCardPackage.DIAMONDS_SIX, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.DIAMONDS_FOUR, SolitaireCardPackage.CLUBS_KING, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.CLUBS_SEVEN},								
		{SolitaireCardPackage.DIAMONDS_SIX, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.CLUBS_JACK, SolitaireCardPackage.HEARTS_TEN, SolitaireCardPackage.SPADES_FIVE, SolitaireCardPackage.DIAMONDS_SEVEN, SolitaireCardPackage.SPADES_SIX},
		{SolitaireCardPackage.CLUBS_SIX, SolitaireCardPackage.HEARTS_JACK, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.HEARTS_SEVEN, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.CLUBS_THREE, SolitaireCardPackage.SPADES_JACK},		
		{SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.SPADES_FOUR, SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.HEARTS_KING, SolitaireCardPackage.SPADES_NINE},	
		{SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.HEARTS_SEVEN, SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.SPADES_FOUR, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.HEARTS_EIGHT},			
		{SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.HEARTS_TWO, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.HEARTS_THREE, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.CLUBS_TWO},		
		{SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.HEARTS_TWO, SolitaireCardPackage.HEARTS_TEN, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.CLUBS_NINE, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.HEARTS_QUEEN},
		{SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.HEARTS_THREE, SolitaireCardPackage.CLUBS_TWO, SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.DIAMONDS_TWO, SolitaireCardPackage.CLUBS_JACK},				
		{SolitaireCardPackage.HEARTS_EIGHT, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.HEARTS_NINE, SolitaireCardPackage.SOLITAIRE, SolitaireCardPackage.SPADES_TEN, SolitaireCardPackage.DIAMONDS_TEN},		
		{SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.HEARTS_SEVEN},				
		{SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.SPADES_SEVEN, SolitaireCardPackage.DIAMONDS_SIX, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.DIAMONDS_FIVE, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.SPADES_FOUR},
		{SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.CLUBS_TWO, SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.CLUBS_TEN, SolitaireCardPackage.DIAMONDS_TWO, SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.CLUBS_NINE},
		{SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.HEARTS_TEN, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.DIAMONDS_KING, SolitaireCardPackage.HEARTS_FOUR, SolitaireCardPackage.DIAMONDS_ACE},
		{SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.DIAMONDS_JACK, SolitaireCardPackage.DIAMONDS_KING, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.CLUBS_JACK},
		{SolitaireCardPackage.CLUBS_TEN, SolitaireCardPackage.CLUBS_THREE, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.SPADES_NINE, SolitaireCardPackage.DIAMONDS_JACK, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.DIAMONDS_KING},
		{SolitaireCardPackage.SPADES_TEN, SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.SOLITAIRE, SolitaireCardPackage.DIAMONDS_NINE, SolitaireCardPackage.CLUBS_JACK, SolitaireCardPackage.DIAMONDS_QUEEN, SolitaireCardPackage.CLUBS_ACE},	
		{SolitaireCardPackage.HEARTS_TEN, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.HEARTS_SIX, SolitaireCardPackage.DIAMONDS_THREE, SolitaireCardPackage.CLUBS_NINE, SolitaireCardPackage.CLUBS_FOUR},			
		{SolitaireCardPackage.DIAMONDS_JACK, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.SPADES_FIVE, SolitaireCardPackage.HEARTS_SIX, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.HEARTS_TEN, SolitaireCardPackage.CLUBS_TEN},						
		{SolitaireCardPackage.CLUBS_JACK, SolitaireCardPackage.HEARTS_SEVEN, SolitaireCardPackage.CLUBS_TWO, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.DIAMONDS_QUEEN},	
		{SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.HEARTS_EIGHT, SolitaireCardPackage.DIAMONDS_NINE, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.DIAMONDS_JACK, SolitaireCardPackage.SPADES_TEN},		
		{SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.HEARTS_QUEEN, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.DIAMONDS_KING, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.HEARTS_TWO, SolitaireCardPackage.CLUBS_FIVE},		
		{SolitaireCardPackage.HEARTS_QUEEN, SolitaireCardPackage.CLUBS_TWO, SolitaireCardPackage.CLUBS_SEVEN, SolitaireCardPackage.CLUBS_TEN, SolitaireCardPackage.DIAMONDS_TWO, SolitaireCardPackage.HEARTS_THREE, SolitaireCardPackage.CLUBS_KING},			
		{SolitaireCardPackage.DIAMONDS_KING, SolitaireCardPackage.CLUBS_FIVE, SolitaireCardPackage.SPADES_TEN, SolitaireCardPackage.SPADES_SIX, SolitaireCardPackage.CLUBS_NINE, SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.SPADES_JACK},
		{SolitaireCardPackage.CLUBS_KING, SolitaireCardPackage.HEARTS_QUEEN, SolitaireCardPackage.CLUBS_JACK, SolitaireCardPackage.CLUBS_EIGHT, SolitaireCardPackage.DIAMONDS_SIX, SolitaireCardPackage.CLUBS_TEN, SolitaireCardPackage.DIAMONDS_ACE},
		{SolitaireCardPackage.SPADES_KING, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.HEARTS_THREE, SolitaireCardPackage.HEARTS_EIGHT, SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.SPADES_ACE},									
		{SolitaireCardPackage.SPADES_KING, SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.SPADES_JACK, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.HEARTS_SIX, SolitaireCardPackage.SPADES_FOUR, SolitaireCardPackage.DIAMONDS_KING},		
		{SolitaireCardPackage.HEARTS_KING, SolitaireCardPackage.HEARTS_THREE, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.HEARTS_FIVE, SolitaireCardPackage.CLUBS_QUEEN, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.SPADES_SEVEN},			
		{SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.HEARTS_SEVEN, SolitaireCardPackage.CLUBS_SIX, SolitaireCardPackage.SPADES_THREE, SolitaireCardPackage.CLUBS_ACE, SolitaireCardPackage.DIAMONDS_QUEEN, SolitaireCardPackage.SPADES_JACK},
		{SolitaireCardPackage.SPADES_ACE, SolitaireCardPackage.SPADES_EIGHT, SolitaireCardPackage.DIAMONDS_NINE, SolitaireCardPackage.HEARTS_EIGHT, SolitaireCardPackage.SPADES_TEN, SolitaireCardPackage.CLUBS_FIVE, SolitaireCardPackage.DIAMONDS_FOUR},
		{SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.HEARTS_FIVE, SolitaireCardPackage.DIAMONDS_TEN, SolitaireCardPackage.HEARTS_NINE, SolitaireCardPackage.SPADES_KING, SolitaireCardPackage.DIAMONDS_ACE, SolitaireCardPackage.DIAMONDS_THREE},	
		{SolitaireCardPackage.HEARTS_ACE, SolitaireCardPackage.HEARTS_KING, SolitaireCardPackage.DIAMONDS_JACK, SolitaireCardPackage.SPADES_FIVE, SolitaireCardPackage.HEARTS_NINE, SolitaireCardPackage.DIAMONDS_EIGHT, SolitaireCardPackage.SOLITAIRE},};
	
	/**
	 * Works on cp alone and returns nothing, so the dealt order lives only in the list that
	 * cp.getDeck() hands back. Each call starts from a reset deck. Once an index is stored on the
	 * package, later calls deal from that same row again, while the seeds read from cp decide both
	 * shuffles.
	 */
	public static void deal(SolitaireCardPackage cp){
		// on va comm√©ncer par remettre le jeu dans l'ordre
		cp.resetDeck();
		// Every later step edits this list in place: removeAll and the seven add calls change its
		// size, and shuffle reorders it.
		List<Card> deck= cp.getDeck();
		// The stored index is cast to int and used directly as a row of layouts. A stored
		// non-negative value must therefore stay below layouts.length, or the row lookup below
		// throws ArrayIndexOutOfBoundsException.
		int rand=(int) cp.getCardWinnableIndex();
		// A negative index counts as no row chosen yet. A row is drawn from 0 to layouts.length - 1
		// and stored on cp, so a later deal of the same package reuses it.
		if(rand < 0){
			rand= RandomUtils.getRandom().nextInt(layouts.length);
			// The index is stored before any shuffling, so the row used in this deal and the index
			// kept on cp always agree, even on the very first deal.
			cp.setCardWinnableIndex(rand);
		}
		// A copy of the static row, so that shuffling it leaves the shared row as it is.
		List<Card> firstCards= new ArrayList<Card>(Arrays.asList(layouts[rand]));
		// on enleve ces 7 de la pile
		deck.removeAll(firstCards);
		// on melange d'abord les 7 puis le reste
		RandomUtils.shuffle(firstCards,cp.getCardWinnableSeed());
		// removeAll above drops every deck entry equal to any of the seven cards, so this shuffle
		// mixes only the remaining cards. No row card can land anywhere but its fixed slot. The
		// row itself was shuffled first with its own seed, and that order decides which row card
		// fills which slot: firstCards.get(0) goes to index 0 and firstCards.get(6) goes to index
		// 27.
		RandomUtils.shuffle(deck,cp.getCardSeed());
		// on les place
		deck.add(0,firstCards.get(0));
		// The insert indices rise with each call, so a card already placed is never shifted. The
		// k-th row card (k from 0) ends at k(k+3)/2: for example, k = 3 gives 3*6/2 = 9 and k = 6
		// gives 6*9/2 = 27. The gaps between slots grow by one each time, from 2 up to 7.
		deck.add(2,firstCards.get(1));
		deck.add(5,firstCards.get(2));
		deck.add(9,firstCards.get(3));
		deck.add(14,firstCards.get(4));
		deck.add(20,firstCards.get(5));
		// List.add requires the index to be at most the current size, so this last insert needs at
		// least 27 cards in the list at that point. That means at least 21 cards must be left
		// after removeAll; with fewer, it throws IndexOutOfBoundsException.
		deck.add(27,firstCards.get(6));

	}

}
