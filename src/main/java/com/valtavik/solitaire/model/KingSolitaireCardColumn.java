/*
 * A column with face-down cards at fixed positions 1, 3 and 5. The run methods scan from the top
 * card down and stop at a hidden position, and revealCard turns a position face up once it becomes
 * the top card.
 */
package com.valtavik.solitaire.model;

public class KingSolitaireCardColumn extends CardColumn {
    private static final long serialVersionUID = -4010960075643636849L;

    /**
     * Positions still face down, with -1 marking one already revealed; copies get their own array.
     */
    private int[] hiddenIndex;

    public KingSolitaireCardColumn() {
        super(7, (byte) 0);
        hiddenIndex = new int[]{1, 3, 5};
    }

    public KingSolitaireCardColumn(KingSolitaireCardColumn column) {
        super(column);
        hiddenIndex = new int[3];
        System.arraycopy(column.hiddenIndex, 0, hiddenIndex, 0, column.hiddenIndex.length);
    }

    @Override
    public final int getLongestRun(boolean side) {
        // Walks down from the top card; the condition holds when the colour difference equals side
        // (alternating colours for true, the same colour for false) and the rank rises by one.
        int is_first = getVisibleCards().size() - 1;
        Card last = null;
        Card c;
        int len = 0, max = 0;

        while (is_first >= 0 && !isHidden(is_first)) {
            c = getVisibleCards().get(is_first);
            if (last != null) {
                if (!((Color.isDifferentColor(last.getSuit(), c.getSuit()) || side) && (!Color.isDifferentColor(last.getSuit(), c.getSuit()) || !side)) && c.getRank() == last.getRank() + 1) {
                    len++;
                    max = Math.max(len, max);
                } else {
                    // la carta che interrompe la sequenza inizia una nuova sequenza
                    len = 0;
                    last = c;
                    is_first--;
                    continue;
                }
            }
            last = c;
            is_first--;
        }

        return max;
    }

    @Override
    protected final void copyFrom(CardColumn column) {
        super.copyFrom(column);
        // A column of another type leaves the hidden positions unchanged.
        if (column instanceof KingSolitaireCardColumn) {
            KingSolitaireCardColumn c = (KingSolitaireCardColumn) column;
            hiddenIndex = new int[3];
            System.arraycopy(c.hiddenIndex, 0, hiddenIndex, 0, c.hiddenIndex.length);
        }
    }

    @Override
    protected final int findRunStart(boolean side) {
        // Returns the lowest index of the top run under the same rule, or -1 when the column is
        // empty or its top card is hidden.
        int i = getVisibleCards().size() - 1;
        Card last = null;
        Card cur;
        int idx = -1;
        while (i >= 0) {
            cur = getVisibleCards().get(i);
            if (!isHidden(i)) {
                if (last != null) {
                    if ((Color.isDifferentColor(last.getSuit(), cur.getSuit()) || side || cur.getRank() != last.getRank() + 1) && (!Color.isDifferentColor(last.getSuit(), cur.getSuit()) || !side || cur.getRank() != last.getRank() + 1)) {
                        break;
                    }
                }
            } else {
                break;
            }
            last = cur;
            idx = i--;
        }

        return idx;
    }

    @Override
    public final boolean revealCard() {
        if (getVisibleCards().isEmpty()) {
            return false;
        }
        // Only the top card can be revealed, and only if its position is listed as hidden.
        int val = getVisibleCards().size() - 1;
        for (int i = 0, j = hiddenIndex.length; i < j; i++) {
            if (hiddenIndex[i] == val) {
                hiddenIndex[i] = -1;
                return true;
            }
        }

        return false;
    }

    public final boolean isHidden(int position) {
        for (int v : hiddenIndex) if (v == position) return true;

        return false;
    }

    public final boolean hasHiddenCards() {
        for (int v : hiddenIndex) if (v != -1) return true;

        return false;
    }
}
