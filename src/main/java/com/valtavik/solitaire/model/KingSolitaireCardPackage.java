/*
 * A package of 104 cards holding two copies of each card in allCards, checked by isDeckValid.
 */
package com.valtavik.solitaire.model;

import java.util.LinkedList;

public class KingSolitaireCardPackage extends SolitaireCardPackage {
    @Override
    protected final int getDeckSize() {
        return 104;
    }

    @Override
    public final void resetDeck() {
        deck.clear();
        // The list is built from allCards and then allCards is added again, giving the two copies.
        deck = new LinkedList<Card>(allCards);
        deck.addAll(allCards);
    }

    @Override
    public final boolean isDeckValid() {
        if (deck == null || deck.size() != 104) {
            return false;
        }

        for (Card c : deck) {
            if (c == null) {
                return false;
            }

            if (c.getCode() == -1) {
                return false;
            }
        }

        return true;
    }
}
