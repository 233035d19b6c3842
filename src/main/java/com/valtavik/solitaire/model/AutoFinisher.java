/*
 * Moves cards from the four free cells and the column tops onto the four suit foundation piles
 * until no card fits, then reports whether every pile holds 13 cards. finish drives the loop. For
 * each candidate, canMoveToPile uses getPile to find the pile for the card's suit and checks it
 * with the shared sequence rule. moveToPile then appends the card to that pile. All changes are
 * made in place on the FreeCellSavedContext passed to the constructor.
 */
package com.valtavik.solitaire.model;

import java.util.LinkedList;

public final class AutoFinisher {

    /**
     * Shared with the caller; finish mutates its free cells, columns and foundation lists
     * directly.
     */
    private FreeCellSavedContext context;

    public AutoFinisher(final FreeCellSavedContext context) {
        this.context = context;
    }

    public final boolean finish() {
        // Each pass moves at most one card, then rescans. Free cells 0 to 3 are tried first and
        // columns only when no free-cell card fits, so a column move also gives the free cells
        // first pick on the next pass.
        boolean foundPlayableCard = true;
        while (foundPlayableCard) {
            if (this.canMoveToPile(this.context.freeCell0)) {
                this.moveToPile(this.context.freeCell0);
                // The cell is emptied after the move so the same card cannot be placed a second
                // time.
                this.context.freeCell0 = null;
            } else if (this.canMoveToPile(this.context.freeCell1)) {
                this.moveToPile(this.context.freeCell1);
                this.context.freeCell1 = null;
            } else if (this.canMoveToPile(this.context.freeCell2)) {
                this.moveToPile(this.context.freeCell2);
                this.context.freeCell2 = null;
            } else if (this.canMoveToPile(this.context.freeCell3)) {
                this.moveToPile(this.context.freeCell3);
                this.context.freeCell3 = null;
            } else {
                // The flag stays false, ending the loop, unless some column top can move.
                foundPlayableCard = false;
                for (final CardColumn column : this.context.columns) {
                    final Card stubCard = column.getTopCard();
                    if (this.canMoveToPile(stubCard)) {
                        final Card card = column.removeTopCard();
                        this.moveToPile(card);
                        foundPlayableCard = true;
                        break;
                    }
                }
            }
        }

        // A full suit is 13 cards, so true means all four piles are complete.
        if ((this.context.foundationSuit3.size() == 13) && (this.context.foundationSuit1.size() == 13) && (this.context.foundationSuit2.size() == 13) && (this.context.foundationSuit0.size() == 13)) {
            return true;
        }

        return false;
    }

    private boolean canMoveToPile(final Card card) {
        // An empty free cell (null) can never be moved.
        if (card == null) {
            return false;
        }

        return SolitaireGameContext.isNextInSequence(this.getPile(card.getSuit()), card);
    }

    private void moveToPile(final Card card) {
        final LinkedList<Card> pile = this.getPile(card.getSuit());
        pile.add(card);
    }

    /**
     * Suits 0 to 3 select the four foundation lists; any other value yields null.
     */
    private LinkedList<Card> getPile(final int suit) {
        switch (suit) {
        case 0:
            return this.context.foundationSuit0;
        case 1:
            return this.context.foundationSuit1;
        case 2:
            return this.context.foundationSuit2;
        case 3:
            return this.context.foundationSuit3;
        }
        return null;
    }
}
