package com.valtavik.solitaire.model;

import java.util.LinkedList;
import java.util.List;

/**
 * The Class SpiderSolitaireCardPackage.
 */
public class SpiderSolitaireCardPackage extends SolitaireCardPackage {

    /** serial version uid. */
    private static final long serialVersionUID = -4536511113760598533L;

    /**
     * Build the deck of 104 cards with the given number of suits.
     * 
     * @param spiderSuitLayout the number of suits to use (2, 4, or one suit otherwise)
     */
    public final void buildSuitLayout(int spiderSuitLayout) {
        // remove the old cards
        deck.clear();

        // reload the card stack matching the suit
        List<Card> suit0 = cardsBySuit.get(3);

        // The old list is cleared before it is replaced, so any other holder of that list also
        // sees it empty.
        deck = new LinkedList<Card>();
        // 2 suits means four copies each of the suit lists for keys 3 and 0, so 8 copies in all.
        // With 13-card suit lists that makes 104 cards.
        if (spiderSuitLayout == 2) {

            List<Card> suit1 = cardsBySuit.get(0);

            for (int i = 0; i < 4; ++i) {
                deck.addAll(suit0);
            }
            for (int i = 0; i < 4; ++i) {
                deck.addAll(suit1);
            }
        } else if (spiderSuitLayout == 4) {

            // 4 suits means two copies of each suit list. The order is key 3, 1, 2, 0.
            List<Card> suit1 = cardsBySuit.get(0);
            List<Card> suit2 = cardsBySuit.get(2);
            List<Card> suit3 = cardsBySuit.get(1);

            // two copies of each suit
            deck.addAll(suit0);
            deck.addAll(suit0);
            deck.addAll(suit3);
            deck.addAll(suit3);
            deck.addAll(suit2);
            deck.addAll(suit2);
            deck.addAll(suit1);
            deck.addAll(suit1);
        } else {
            // Any other value builds 8 copies of the key-3 suit.
            for (int i = 0; i < 8; ++i) {
                deck.addAll(suit0);
            }
        }
    }

    /**
     * Return true when the deck holds 104 valid cards.
     * 
     * @return true, if successful
     * @see com.valtavik.solitaire.model.SolitaireCardPackage#isDeckValid()
     */
    @Override
    public final boolean isDeckValid() {
        if (deck == null || deck.size() != 104) {
            return false;
        }

        for (Card card : deck) {
            // A null card or a code of -1 makes the whole deck invalid.
            if (card == null || card.getCode() == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the deck size.
     * 
     * @return the deck size
     * @see com.valtavik.solitaire.model.SolitaireCardPackage#getDeckSize()
     */
    @Override
    protected final int getDeckSize() {
        return 104;
    }

}
