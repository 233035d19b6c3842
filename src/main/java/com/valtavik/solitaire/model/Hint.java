/*
 * A public, mutable record naming a card and where it sits or where it can go. The static
 * factories fill the column, position, target and autoMove fields, and -1 marks a field as unset.
 */
package com.valtavik.solitaire.model;

public final class Hint {
    public Card card;

    public int column;

    public int position;

    /**
     * Stays -1 unless the hint comes from forAutoMove, which sets it to 1.
     */
    public int autoMove;

    public int target;

    private Hint(final Card theCard, final int theColumn, final int thePosition) {
        this.card = theCard;
        this.column = theColumn;
        this.position = thePosition;
        this.target = -1;
        this.autoMove = -1;
    }

    public static Hint forCard(final Card card) {
        return new Hint(card, -1, -1);
    }

    /**
     * Builds exactly the same hint as forTarget: column and position are -1 and target is set.
     */
    public static Hint forDestination(final Card card, final int target) {
        Hint hint = new Hint(card, -1, -1);
        hint.target = target;
        return hint;
    }

    public static Hint forColumn(final Card card, final int target) {
        return new Hint(card, target, -1);
    }

    public static Hint forPosition(final Card card, final int column, final int position) {
        return new Hint(card, column, position);
    }

    /**
     * Same fields as forPosition. TriPeaks stores a grid row in column and a grid column in
     * position.
     */
    public static Hint forPositionAlt(final Card card, final int target, final int position) {
        return new Hint(card, target, position);
    }

    public static Hint forTarget(final Card card, final int target) {
        Hint hint = new Hint(card, -1, -1);
        hint.target = target;
        return hint;
    }

    public static Hint forAutoMove(final Card card) {
        Hint hint = new Hint(card, -1, -1);
        hint.autoMove = 1;
        return hint;
    }
}
