/*
 * Represents a playing card as an integer suit and a Figure, plus a numeric code derived from
 * both. The code is computed once in the constructor, and none of the fields are reassigned
 * afterwards. The code alone decides equality and the hash.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.model.error.InvalidFigureException;

// All final methods
public final class Card {
    private int suit;

    private Figure figure;

    private int code;

    /**
     * A null figure is rejected before the code is computed, so the exception carries -1 instead
     * of a code.
     */
    Card(final int s, final Figure f) {
        if (f == null) {
            throw new InvalidFigureException("Figure cannot be null", -1);
        }

        this.suit = s;
        this.figure = f;
        this.code = Card.computeCode(f.getType(), this.suit);
    }

    public final int getSuit() {
        return this.suit;
    }

    public final Figure getFigure() {
        if (this.figure == null) {
            throw new InvalidFigureException("Figure cannot be null", this.code);
        }

        return this.figure;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof Card) {
            final Card card = (Card) obj;
            return card.code == this.code;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.code;
    }

    public final int getRank() {
        return this.getFigure().getValue();
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder(5);
        builder.append(this.getFigure().toString()).append(" ").append(Color.getSuitSymbol(this.suit));
        return builder.toString();
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * For example, suit 2 and figure type 10 give (2+1)*100 + 10 + 1 = 311. With a non-negative
     * suit and figure type the result is at least 101, so 0 never matches a card.
     */
    public static int computeCode(final int figureType, final int s) {
        return (s + 1) * 100 + figureType + 1;
    }
}
