/*
 * Defines the 52 cards as shared constants, registers them once in static lookup tables, and holds
 * a per-game deck that can be reset, shuffled, validated, backed up and restored. The static block
 * fills the tables that getCard and getCardById read for every lookup by code. resetDeck gives the
 * registration order, shuffleDeck then reorders it with cardSeed, and a game context deals by
 * removing from the live list that getDeck returns. The seeds are plain fields saved by default
 * serialization, while both deck lists are transient and written as id arrays.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;
import com.valtavik.solitaire.util.RandomUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SolitaireCardPackage implements Serializable {

	private static final long serialVersionUID = -3684824840079690978L;
	/**
	 * Figures for each rank; ACE is built with 1 and 14 and BLANK with 0 and 16, and no Card
	 * constant here uses BLANK.
	 */
	public static final Figure TWO = new Figure(2, 2);
	public static final Figure THREE = new Figure(3, 3);
	public static final Figure FOUR = new Figure(4, 4);
	public static final Figure FIVE = new Figure(5, 5);
	public static final Figure SIX = new Figure(6, 6);
	public static final Figure SEVEN = new Figure(7, 7);
	public static final Figure EIGHT = new Figure(8, 8);
	public static final Figure NINE = new Figure(9, 9);
	public static final Figure TEN = new Figure(10, 10);
	public static final Figure JACK = new Figure(11, 11);
	public static final Figure QUEEN = new Figure(12, 12);
	public static final Figure KING = new Figure(13, 13);
	public static final Figure ACE = new Figure(1, 14);
	public static final Figure BLANK = new Figure(0, 16);

	/**
	 * Suit numbers passed to Card: 3 for the HEARTS_ constants, 0 for CLUBS_, 2 for SPADES_ and 1
	 * for DIAMONDS_.
	 */
	public static final Card HEARTS_ACE = new Card(3, ACE);
	public static final Card HEARTS_TEN = new Card(3, TEN);
	public static final Card HEARTS_KING = new Card(3, KING);
	public static final Card HEARTS_QUEEN = new Card(3, QUEEN);
	public static final Card HEARTS_JACK = new Card(3, JACK);
	public static final Card HEARTS_NINE = new Card(3, NINE);
	public static final Card HEARTS_EIGHT = new Card(3, EIGHT);
	public static final Card HEARTS_SEVEN = new Card(3, SEVEN);
	public static final Card HEARTS_SIX = new Card(3, SIX);
	public static final Card HEARTS_FIVE = new Card(3, FIVE);
	public static final Card HEARTS_FOUR = new Card(3, FOUR);
	public static final Card HEARTS_THREE = new Card(3, THREE);
	public static final Card HEARTS_TWO = new Card(3, TWO);

	public static final Card CLUBS_ACE = new Card(0, ACE);
	public static final Card CLUBS_TEN = new Card(0, TEN);
	public static final Card CLUBS_KING = new Card(0, KING);
	public static final Card CLUBS_QUEEN = new Card(0, QUEEN);
	public static final Card CLUBS_JACK = new Card(0, JACK);
	public static final Card CLUBS_NINE = new Card(0, NINE);
	public static final Card CLUBS_EIGHT = new Card(0, EIGHT);
	public static final Card CLUBS_SEVEN = new Card(0, SEVEN);
	public static final Card CLUBS_SIX = new Card(0, SIX);
	public static final Card CLUBS_FIVE = new Card(0, FIVE);
	public static final Card CLUBS_FOUR = new Card(0, FOUR);
	public static final Card CLUBS_THREE = new Card(0, THREE);
	public static final Card CLUBS_TWO = new Card(0, TWO);

	public static final Card SPADES_ACE = new Card(2, ACE);
	public static final Card SPADES_TEN = new Card(2, TEN);
	public static final Card SPADES_KING = new Card(2, KING);
	public static final Card SPADES_QUEEN = new Card(2, QUEEN);
	public static final Card SPADES_JACK = new Card(2, JACK);
	public static final Card SPADES_NINE = new Card(2, NINE);
	public static final Card SPADES_EIGHT = new Card(2, EIGHT);
	public static final Card SPADES_SEVEN = new Card(2, SEVEN);
	public static final Card SPADES_SIX = new Card(2, SIX);
	public static final Card SPADES_FIVE = new Card(2, FIVE);
	public static final Card SPADES_FOUR = new Card(2, FOUR);
	public static final Card SPADES_THREE = new Card(2, THREE);
	public static final Card SPADES_TWO = new Card(2, TWO);

	public static final Card DIAMONDS_ACE = new Card(1, ACE);
	public static final Card DIAMONDS_TEN = new Card(1, TEN);
	public static final Card DIAMONDS_KING = new Card(1, KING);
	public static final Card DIAMONDS_QUEEN = new Card(1, QUEEN);
	public static final Card DIAMONDS_JACK = new Card(1, JACK);
	public static final Card DIAMONDS_NINE = new Card(1, NINE);
	public static final Card DIAMONDS_EIGHT = new Card(1, EIGHT);
	public static final Card DIAMONDS_SEVEN = new Card(1, SEVEN);
	public static final Card DIAMONDS_SIX = new Card(1, SIX);
	public static final Card DIAMONDS_FIVE = new Card(1, FIVE);
	public static final Card DIAMONDS_FOUR = new Card(1, FOUR);
	public static final Card DIAMONDS_THREE = new Card(1, THREE);
	public static final Card DIAMONDS_TWO = new Card(1, TWO);

	/**
	 * The one card that no winnable layout of CardDealer names otherwise.
	 */
	public static final Card SOLITAIRE = SPADES_QUEEN;

	/**
	 * The cards as SolitaireIoUtils reads them from "rank suit-symbol" tokens, which Card.toString
	 * writes with the suit symbols of Color: 0 diamonds, 1 clubs, 2 hearts, 3 spades.
	 */
	public static final Card ACE_OF_DIAMONDS = CLUBS_ACE;
	public static final Card TWO_OF_DIAMONDS = CLUBS_TWO;
	public static final Card THREE_OF_DIAMONDS = CLUBS_THREE;
	public static final Card FOUR_OF_DIAMONDS = CLUBS_FOUR;
	public static final Card FIVE_OF_DIAMONDS = CLUBS_FIVE;
	public static final Card SIX_OF_DIAMONDS = CLUBS_SIX;
	public static final Card SEVEN_OF_DIAMONDS = CLUBS_SEVEN;
	public static final Card EIGHT_OF_DIAMONDS = CLUBS_EIGHT;
	public static final Card NINE_OF_DIAMONDS = CLUBS_NINE;
	public static final Card TEN_OF_DIAMONDS = CLUBS_TEN;
	public static final Card JACK_OF_DIAMONDS = CLUBS_JACK;
	public static final Card QUEEN_OF_DIAMONDS = CLUBS_QUEEN;
	public static final Card KING_OF_DIAMONDS = CLUBS_KING;

	public static final Card ACE_OF_CLUBS = DIAMONDS_ACE;
	public static final Card TWO_OF_CLUBS = DIAMONDS_TWO;
	public static final Card THREE_OF_CLUBS = DIAMONDS_THREE;
	public static final Card FOUR_OF_CLUBS = DIAMONDS_FOUR;
	public static final Card FIVE_OF_CLUBS = DIAMONDS_FIVE;
	public static final Card SIX_OF_CLUBS = DIAMONDS_SIX;
	public static final Card SEVEN_OF_CLUBS = DIAMONDS_SEVEN;
	public static final Card EIGHT_OF_CLUBS = DIAMONDS_EIGHT;
	public static final Card NINE_OF_CLUBS = DIAMONDS_NINE;
	public static final Card TEN_OF_CLUBS = DIAMONDS_TEN;
	public static final Card JACK_OF_CLUBS = DIAMONDS_JACK;
	public static final Card QUEEN_OF_CLUBS = DIAMONDS_QUEEN;
	public static final Card KING_OF_CLUBS = DIAMONDS_KING;

	public static final Card ACE_OF_HEARTS = SPADES_ACE;
	public static final Card TWO_OF_HEARTS = SPADES_TWO;
	public static final Card THREE_OF_HEARTS = SPADES_THREE;
	public static final Card FOUR_OF_HEARTS = SPADES_FOUR;
	public static final Card FIVE_OF_HEARTS = SPADES_FIVE;
	public static final Card SIX_OF_HEARTS = SPADES_SIX;
	public static final Card SEVEN_OF_HEARTS = SPADES_SEVEN;
	public static final Card EIGHT_OF_HEARTS = SPADES_EIGHT;
	public static final Card NINE_OF_HEARTS = SPADES_NINE;
	public static final Card TEN_OF_HEARTS = SPADES_TEN;
	public static final Card JACK_OF_HEARTS = SPADES_JACK;
	public static final Card QUEEN_OF_HEARTS = SPADES_QUEEN;
	public static final Card KING_OF_HEARTS = SPADES_KING;

	public static final Card ACE_OF_SPADES = HEARTS_ACE;
	public static final Card TWO_OF_SPADES = HEARTS_TWO;
	public static final Card THREE_OF_SPADES = HEARTS_THREE;
	public static final Card FOUR_OF_SPADES = HEARTS_FOUR;
	public static final Card FIVE_OF_SPADES = HEARTS_FIVE;
	public static final Card SIX_OF_SPADES = HEARTS_SIX;
	public static final Card SEVEN_OF_SPADES = HEARTS_SEVEN;
	public static final Card EIGHT_OF_SPADES = HEARTS_EIGHT;
	public static final Card NINE_OF_SPADES = HEARTS_NINE;
	public static final Card TEN_OF_SPADES = HEARTS_TEN;
	public static final Card JACK_OF_SPADES = HEARTS_JACK;
	public static final Card QUEEN_OF_SPADES = HEARTS_QUEEN;
	public static final Card KING_OF_SPADES = HEARTS_KING;


	/**
	 * A separate Card built like CLUBS_SEVEN but never registered, so it is in none of the lookup
	 * tables, and identity checks such as those in PyramidGameContext treat it as a different
	 * object from CLUBS_SEVEN. It is not final.
	 */
	public static Card CLUBS_SEVEN_DEFAULT = new Card(0, SEVEN);

	/**
	 * Registration order: hearts, clubs, spades, diamonds, each as ace, ten, king, queen, jack,
	 * then nine down to two; resetDeck starts every new deck in this order.
	 */
	protected static LinkedList<Card> allCards = new LinkedList<Card>();

	/**
	 * Keyed by Card.getCode; a second card with the same code would replace the first.
	 */
	private static Map<Integer, Card> cardsById = new HashMap<Integer, Card>(52);

	/**
	 * Maps a suit number to that suit's 13 registered cards, in registration order.
	 */
	protected static Map<Integer, List<Card>> cardsBySuit = new HashMap<Integer, List<Card>>(4);

	/**
	 * Every registered code starts at a count of 0.
	 */
	private static Map<Integer, Integer> cardCounts = new HashMap<Integer, Integer>(52);

	static {
		// The maps and allCards are declared above this block, so static initialisation creates
		// them before registerCard runs; moving them below it would leave them null here.
		List<Card> cards = new ArrayList<Card>(8);

		registerCard(HEARTS_ACE);
		cards.add(HEARTS_ACE);

		registerCard(HEARTS_TEN);
		cards.add(HEARTS_TEN);

		registerCard(HEARTS_KING);
		cards.add(HEARTS_KING);

		registerCard(HEARTS_QUEEN);
		cards.add(HEARTS_QUEEN);

		registerCard(HEARTS_JACK);
		cards.add(HEARTS_JACK);

		registerCard(HEARTS_NINE);
		cards.add(HEARTS_NINE);

		registerCard(HEARTS_EIGHT);
		cards.add(HEARTS_EIGHT);

		registerCard(HEARTS_SEVEN);
		cards.add(HEARTS_SEVEN);

		registerCard(HEARTS_SIX);
		cards.add(HEARTS_SIX);

		registerCard(HEARTS_FIVE);
		cards.add(HEARTS_FIVE);

		registerCard(HEARTS_FOUR);
		cards.add(HEARTS_FOUR);

		registerCard(HEARTS_THREE);
		cards.add(HEARTS_THREE);

		registerCard(HEARTS_TWO);
		cards.add(HEARTS_TWO);

		cardsBySuit.put(3, cards);

		// Each suit gets its own list object, so cards is replaced before the next suit is filled.
		cards = new ArrayList<Card>(8);

		registerCard(CLUBS_ACE);
		cards.add(CLUBS_ACE);

		registerCard(CLUBS_TEN);
		cards.add(CLUBS_TEN);

		registerCard(CLUBS_KING);
		cards.add(CLUBS_KING);

		registerCard(CLUBS_QUEEN);
		cards.add(CLUBS_QUEEN);

		registerCard(CLUBS_JACK);
		cards.add(CLUBS_JACK);

		registerCard(CLUBS_NINE);
		cards.add(CLUBS_NINE);

		registerCard(CLUBS_EIGHT);
		cards.add(CLUBS_EIGHT);

		registerCard(CLUBS_SEVEN);
		cards.add(CLUBS_SEVEN);

		registerCard(CLUBS_SIX);
		cards.add(CLUBS_SIX);

		registerCard(CLUBS_FIVE);
		cards.add(CLUBS_FIVE);

		registerCard(CLUBS_FOUR);
		cards.add(CLUBS_FOUR);

		registerCard(CLUBS_THREE);
		cards.add(CLUBS_THREE);

		registerCard(CLUBS_TWO);
		cards.add(CLUBS_TWO);

		cardsBySuit.put(0, cards);

		cards = new ArrayList<Card>(8);

		registerCard(SPADES_ACE);
		cards.add(SPADES_ACE);

		registerCard(SPADES_TEN);
		cards.add(SPADES_TEN);

		registerCard(SPADES_KING);
		cards.add(SPADES_KING);

		registerCard(SPADES_QUEEN);
		cards.add(SPADES_QUEEN);

		registerCard(SPADES_JACK);
		cards.add(SPADES_JACK);

		registerCard(SPADES_NINE);
		cards.add(SPADES_NINE);

		registerCard(SPADES_EIGHT);
		cards.add(SPADES_EIGHT);

		registerCard(SPADES_SEVEN);
		cards.add(SPADES_SEVEN);

		registerCard(SPADES_SIX);
		cards.add(SPADES_SIX);

		registerCard(SPADES_FIVE);
		cards.add(SPADES_FIVE);

		registerCard(SPADES_FOUR);
		cards.add(SPADES_FOUR);

		registerCard(SPADES_THREE);
		cards.add(SPADES_THREE);

		registerCard(SPADES_TWO);
		cards.add(SPADES_TWO);

		cardsBySuit.put(2, cards);

		cards = new ArrayList<Card>(8);

		registerCard(DIAMONDS_ACE);
		cards.add(DIAMONDS_ACE);

		registerCard(DIAMONDS_TEN);
		cards.add(DIAMONDS_TEN);

		registerCard(DIAMONDS_KING);
		cards.add(DIAMONDS_KING);

		registerCard(DIAMONDS_QUEEN);
		cards.add(DIAMONDS_QUEEN);

		registerCard(DIAMONDS_JACK);
		cards.add(DIAMONDS_JACK);

		registerCard(DIAMONDS_NINE);
		cards.add(DIAMONDS_NINE);

		registerCard(DIAMONDS_EIGHT);
		cards.add(DIAMONDS_EIGHT);

		registerCard(DIAMONDS_SEVEN);
		cards.add(DIAMONDS_SEVEN);

		registerCard(DIAMONDS_SIX);
		cards.add(DIAMONDS_SIX);

		registerCard(DIAMONDS_FIVE);
		cards.add(DIAMONDS_FIVE);

		registerCard(DIAMONDS_FOUR);
		cards.add(DIAMONDS_FOUR);

		registerCard(DIAMONDS_THREE);
		cards.add(DIAMONDS_THREE);

		registerCard(DIAMONDS_TWO);
		cards.add(DIAMONDS_TWO);

		cardsBySuit.put(1, cards);
	}

	/**
	 * The seeds and the index are ordinary fields saved by defaultWriteObject; cardWinnableIndex
	 * stays -1 until set.
	 */
	private long cardSeed;

	private long cardWinnableIndex = -1;

	private long cardWinnableSeed;

	/**
	 * Live deck list; transient, and written as card ids by writeObject.
	 */
	protected transient LinkedList<Card> deck = new LinkedList<Card>();

	/**
	 * Holds what backupDeck captured; it starts empty, so restoreDeck before any backup empties
	 * the deck.
	 */
	protected transient LinkedList<Card> savedDeck = new LinkedList<Card>();

	/**
	 * Draws new values for cardSeed and cardWinnableSeed from RandomUtils.getRandom with bounds
	 * 1000000 and 10000; cardWinnableIndex is left as it is.
	 */
	public final void randomizeSeeds() {

		this.cardSeed = RandomUtils.getRandom().nextInt(1000000);
		this.cardWinnableSeed = RandomUtils.getRandom().nextInt(10000);
	}

	public final long getCardSeed() {
		return cardSeed;
	}

	public final long getCardWinnableIndex() {
		return cardWinnableIndex;
	}

	public final long getCardWinnableSeed() {
		return cardWinnableSeed;
	}

	public final void setCardWinnableSeed(long seed) {
		this.cardWinnableSeed = seed;
	}

	public final void setCardWinnableIndex(long index) {
		this.cardWinnableIndex = index;
	}

	public final void setCardSeed(long seed) {
		this.cardSeed = seed;
	}

	/**
	 * Adds a card to all three static tables; it is private and only the static block calls it.
	 */
	private static void registerCard(Card card) {

		allCards.add(card);
		cardsById.put(card.getCode(), card);
		cardCounts.put(card.getCode(), 0);
	}

	/**
	 * The deck is not reset first, so call resetDeck beforehand to shuffle from the registration
	 * order.
	 */
	public final void shuffleDeck() {
		RandomUtils.shuffle(deck, cardSeed);
	}

	public boolean isDeckValid() {

		// Requires exactly 52 distinct non-null cards, compared by code; a null deck, wrong size,
		// null entry or repeated code returns false.
		if (deck == null || deck.size() != 52) {
			return false;
		}

		List<Integer> ids = new ArrayList<Integer>();

		for (Card it : deck) {

			if (it == null) {
				return false;
			}

			// indexOf on the list of seen codes makes this quadratic, about 52 * 52 / 2
			// comparisons at most.
			if (ids.indexOf(it.getCode()) != -1) {
				return false;
			}

			ids.add(it.getCode());
		}

		return true;
	}

	public final void backupDeck() {
		// Copies contents rather than the list, so later changes to deck leave the backup intact
		// and the deck list object keeps its identity.
		savedDeck.clear();
		savedDeck.addAll(deck);
	}

	public final void restoreDeck() {

		deck.clear();
		deck.addAll(savedDeck);
	}

	public void resetDeck() {

		// The old list is cleared before being replaced, so a list obtained earlier from getDeck
		// ends up empty; the new list is a copy, so shuffling never reorders allCards.
		deck.clear();
		deck = new LinkedList<Card>(allCards);
	}

	public final boolean setDeck(List<Card> newDeck) {

		// Rejects null and any size other than getDeckSize, but does not check for duplicates or
		// nulls, which isDeckValid does. Contents are copied into the existing list.
		if (newDeck == null || newDeck.size() != getDeckSize()) {
			return false;
		}

		deck.clear();
		deck.addAll(newDeck);
		return true;
	}

	/**
	 * Returns the live list, not a copy; PyramidGameContext.dealCardPack removes dealt cards from
	 * it and then clears it.
	 */
	protected final LinkedList<Card> getDeck() {
		return deck;
	}

	public static Card getCard(int rank, int suit) {

		// Suits outside 0 to 3 give null without a lookup; a code with no registered card gives
		// null from the map.
		if (suit < 0 || suit > 3) {
			return null;
		}

		return cardsById.get(Card.computeCode(rank, suit));
	}

	public static Card getCardById(int id) {
		return cardsById.get(id);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Default fields, the two seeds and the index, go first, then deck and savedDeck as id
		// arrays; readObject reads them back in this same order.
		oos.defaultWriteObject();
		oos.writeObject(CardConverter.toIdArray(deck));
		oos.writeObject(CardConverter.toIdArray(savedDeck));
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		deck = CardConverter.toCardList((int[]) ois.readObject());
		savedDeck = CardConverter.toCardList((int[]) ois.readObject());
	}

	/**
	 * Size that setDeck requires; it is protected, so a subclass can change it.
	 */
	protected int getDeckSize() {
		return 52;
	}
}
