/*
 * Runs a peaks-style game on grid1, a flat array of card codes in which 0 marks a played slot.
 * With game type 13 (isClassic) the layout has 5 rows and 25 slots; otherwise it has 4 rows and 28
 * slots. getGridIndex maps a row and column to an array slot, and isCardUncovered treats a card as
 * free once the two slots covering it are empty. playCard moves a free card of adjacent rank onto
 * the waste and scores a base amount plus streak, row-clear, top-row and uncover bonuses.
 * drawFromStock resets the streak, and TriPeaksSavedContext snapshots the grid and streak counters
 * for restoreSavedContext.
 */
package com.valtavik.solitaire.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TriPeaksGameContext extends SolitaireGameContext {

    private static final long serialVersionUID = -2933303705516500901L;

    private static int STREAK_BONUS = 50;

    private static int BASE_SCORE = 20;

    private static int SEQUENCE_BONUS = 1000;

    /**
     * Indexed by the cleared row's number; playCard reads this array only when isClassic() is
     * false.
     */
    private static int[] CLASSIC_CLEAR_BONUS = new int[] {
        1500, 750, 500, 100
    };

    /**
     * Indexed by the cleared row's number; playCard reads this array only when isClassic() is
     * true.
     */
    private static int[] PYRAMID_CLEAR_BONUS = new int[] {
        1500, 1500, 500, 500, 100
    };

    /**
     * Holds one card code per slot, with 0 once the card has been played. Its length is 25 or 28
     * depending on the layout.
     */
    int[] grid1;

    int bestSequence;

    /**
     * Counts cards played since the last stock draw. bestSequence keeps the highest value this
     * count has reached.
     */
    int currentSequence;

    public TriPeaksGameContext(final SolitaireGameRules gameRules, final int startStars) {
        super(gameRules, startStars);
    }

    public final boolean isClassic() {
        return this.getGameRules().getGameType() == 13;
    }

    @Override
    public final void dealCardPack(final SolitaireCardPackage cardPackage) {
        // Cards come off the front of the deck row by row. Rows of 3, 3, 6, 6 and 7 fill 25 slots
        // when isClassic(); otherwise rows of 3, 6, 9 and 10 fill 28 slots.
        if (this.isClassic()) {
            this.grid1 = new int[25];

            for (int row = 0; row < 5; row++) {
                int cardsInRow = TriPeaksGameContext.getPyramidRowSize(row);
                for (int col = 0; col < cardsInRow; col++) {
                    int gridIndex = this.getGridIndex(row, col);
                    this.grid1[gridIndex] = cardPackage.getDeck().remove(0).getCode();
                }
            }
        } else {
            this.grid1 = new int[28];

            for (int row = 0; row < 4; row++) {
                int cardsInRow = TriPeaksGameContext.getClassicRowSize(row);
                for (int col = 0; col < cardsInRow; col++) {
                    int gridIndex = this.getGridIndex(row, col);
                    this.grid1[gridIndex] = cardPackage.getDeck().remove(0).getCode();
                }
            }
        }

        // One card seeds the waste so that the first playCard has a top card to compare ranks
        // with. The rest of the deck becomes the stock.
        this.waste.add(cardPackage.getDeck().remove(0));
        this.stock.addAll(cardPackage.getDeck());
        cardPackage.getDeck().clear();
    }

    public final int getCurrentSequence() {
        return this.currentSequence;
    }

    /**
     * Row start offsets are the running totals of the row sizes: 0, 3, 6, 12, 18 when isClassic(),
     * else 0, 3, 9, 18. For example, row 2, column 4 in the 28-slot layout is slot 13. An unknown
     * row yields 0 whatever the column.
     */
    private int getGridIndex(final int row, final int col) {
        int index = 0;

        if (this.isClassic()) {
            switch (row) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 3;
                break;
            case 2:
                index = 6;
                break;
            case 3:
                index = 12;
                break;
            case 4:
                index = 18;
                break;
            default:
                return 0;
            }
        } else {
            switch (row) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 3;
                break;
            case 2:
                index = 9;
                break;
            case 3:
                index = 18;
                break;
            default:
                return 0;
            }
        }

        return index + col;
    }

    public final Card getCardAt(final int row, final int col) {
        return SolitaireCardPackage.getCardById(this.grid1[this.getGridIndex(row, col)]);
    }

    @Override
    public final List<Card> getVisibleWaste() {
        // Returns a new list, so changes the caller makes do not touch the waste.
        return new ArrayList<Card>(this.waste);
    }

    @Override
    public final boolean canDraw() {
        return this.getStockSize() > 0;
    }

    public final boolean drawFromStock() {
        if (this.stock.isEmpty()) {
            return false;
        }

        this.currentSequence = 0;
        // The last stock card goes to the end of the waste, where isAdjacentRank reads it as the
        // top.
        this.waste.addLast(this.stock.removeLast());

        this.registerMove();
        return true;
    }

    /**
     * The card must be in the grid, uncovered, and one rank above or below the waste top (wrapping
     * king and ace), and the waste must not be empty. A card already played is no longer in the
     * grid and is refused.
     */
    public final boolean playCard(final Card card) {
        final int[] rc = this.findCardPosition(card);
        if ((this.waste.isEmpty()) || (rc == null)) {
            return false;
        }

        final int[] rc2 = this.findCardPosition(card);
        if (rc2 == null) {
            return false;
        }

        if (!this.isPlayable(rc2[0], rc2[1])) {
            return false;
        }

        if (!this.isAdjacentRank(card)) {
            return false;
        }

        // Remove from grid
        int gridIndex = this.getGridIndex(rc[0], rc[1]);
        // Zeroing the slot uncovers the cards beneath it and counts toward the win check.
        this.grid1[gridIndex] = 0;
        this.waste.addLast(card);

        this.currentSequence++;
        this.bestSequence = Math.max(this.bestSequence, this.currentSequence);

        // The streak bonus is 10 × n(n−1)/2 for the n-th card in a streak. The first card earns 0,
        // the third 30, and the fourth 60.
        final int streakBonus = (this.currentSequence * 10 * (this.currentSequence - 1)) / 2;

        int clearBonus = 0;
        {
            // Scans the played card's row from its first slot to the next row's first slot, or to
            // the array end for the last row. For example, row 1 of the 28-slot layout covers
            // slots 3 to 8.
            int startGridIndex = this.getGridIndex(rc[0], 0);
            int endGridIndex = 0;

            if (this.isClassic() && (rc[0] == 4)) {
                endGridIndex = 25;
            } else if (!this.isClassic() && (rc[0] == 3)) {
                endGridIndex = 28;
            } else {
                endGridIndex = this.getGridIndex(rc[0] + 1, 0);
            }

            boolean rowCleared = true;

            for (int index = startGridIndex; index < endGridIndex; index++) {
                if (this.grid1[index] > 0) // Not empty
                {
                    rowCleared = false;
                    break;
                }
            }

            if (rowCleared) {
                if (this.isClassic()) {
                    clearBonus = TriPeaksGameContext.PYRAMID_CLEAR_BONUS[rc[0]];
                } else {
                    clearBonus = TriPeaksGameContext.CLASSIC_CLEAR_BONUS[rc[0]];
                }
            }
        }

        // Slots below 3 are row 0 in both layouts, so taking a card from the top row earns 1000.
        int finishBonus = gridIndex < 3 ? TriPeaksGameContext.SEQUENCE_BONUS : 0;

        int pyramidPentaltyPoints = 0;
        // When blocked cards are hidden, the array below lists the slots that the played slot was
        // covering. Each of those that is now uncovered adds 40 points.
        if (this.getGameRules().isHidePyramidBlockedCards()) {
            int[] cards = null;
            if (gridIndex < 3) {
                cards = new int[0];
            } else if (this.isClassic()) {
                switch (gridIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    cards = new int[0];
                    break;
                case 6:
                case 7:
                    cards = new int[] {
                        0
                    };
                    break;
                case 8:
                case 9:
                    cards = new int[] {
                        1
                    };
                    break;
                case 10:
                case 11:
                    cards = new int[] {
                        2
                    };
                    break;
                case 12:
                case 13:
                    cards = new int[] {
                        3
                    };
                    break;
                case 14:
                case 15:
                    cards = new int[] {
                        4
                    };
                    break;
                case 16:
                case 17:
                    cards = new int[] {
                        5
                    };
                    break;
                case 18:
                    cards = new int[] {
                        6, 12
                    };
                    break;
                case 19:
                    cards = new int[] {
                        6, 7, 12, 13
                    };
                    break;
                case 20:
                    cards = new int[] {
                        8, 7, 14, 13
                    };
                    break;
                case 21:
                    cards = new int[] {
                        8, 9, 14, 15
                    };
                    break;
                case 22:
                    cards = new int[] {
                        10, 9, 16, 15
                    };
                    break;
                case 23:
                    cards = new int[] {
                        10, 11, 16, 17
                    };
                    break;
                case 24:
                    cards = new int[] {
                        11, 17
                    };
                    break;
                default:
                    cards = new int[0];
                }
            } else {
                switch (gridIndex) {
                case 0:
                case 1:
                case 2:
                    cards = new int[0];
                    break;
                case 3:
                case 4:
                    cards = new int[] {
                        0
                    };
                    break;
                case 5:
                case 6:
                    cards = new int[] {
                        1
                    };
                    break;
                case 7:
                case 8:
                    cards = new int[] {
                        2
                    };
                    break;
                case 9:
                    cards = new int[] {
                        3
                    };
                    break;
                case 10:
                    cards = new int[] {
                        3, 4
                    };
                    break;
                case 11:
                    cards = new int[] {
                        4
                    };
                    break;
                case 12:
                    cards = new int[] {
                        5
                    };
                    break;
                case 13:
                    cards = new int[] {
                        5, 6
                    };
                    break;
                case 14:
                    cards = new int[] {
                        6
                    };
                    break;
                case 15:
                    cards = new int[] {
                        7
                    };
                    break;
                case 16:
                    cards = new int[] {
                        7, 8
                    };
                    break;
                case 17:
                    cards = new int[] {
                        8
                    };
                    break;
                case 18:
                    cards = new int[] {
                        9
                    };
                    break;
                case 27:
                    cards = new int[] {
                        17
                    };
                    break;
                default:
                    // Covers slots 19 to 26: slot g sits over g−10 and g−9. For example, slot 20
                    // covers slots 10 and 11, matching the covers that isCardUncovered computes
                    // for those two.
                    cards = new int[] {
                        gridIndex - 10, gridIndex - 9
                    };
                }
            }

            for (int i = 0; i < cards.length; i++) {
                if (this.isCardUncovered(cards[i])) {
                    pyramidPentaltyPoints += 40;
                }
            }
        }

        this.registerMove();

        // Add points
        this.addScore(TriPeaksGameContext.BASE_SCORE + clearBonus + streakBonus + finishBonus + pyramidPentaltyPoints);

        return true;
    }

    @Override
    public final boolean isWon() {
        // The game is won when every slot of the current layout is 0.
        for (int i = 0; i < (this.isClassic() ? 25 : 28); i++) {
            if (this.grid1[i] != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Searches the grid row by row and returns {row, column} of the slot holding this card's code,
     * or null when no slot holds it.
     */
    private int[] findCardPosition(final Card card) {
        int rows = this.isClassic() ? 5 : 4;

        final int code = card.getCode();
        for (int row = 0; row < rows; row++) {
            int cardsInRow = this.isClassic() ? TriPeaksGameContext.getPyramidRowSize(row) : TriPeaksGameContext.getClassicRowSize(row);
            for (int col = 0; col < cardsInRow; col++) {
                int gridIndex = this.getGridIndex(row, col);

                if (this.grid1[gridIndex] == code) {
                    return new int[] {
                        row, col
                    };
                }
            }
        }

        return null;
    }

    @Override
    public final List<Hint> getHints() {
        // Every uncovered slot whose card is adjacent in rank to the waste top becomes a hint,
        // with the row stored as column and the column as position. Empty slots are never
        // uncovered, so code 0 is never looked up. A non-empty result costs 100 points, charged
        // once per call.
        List<Hint> hintList = new ArrayList<Hint>(10);

        int rows = this.isClassic() ? 5 : 4;
        for (int row = 0; row < rows; row++) {
            int cardsInRow = this.isClassic() ? TriPeaksGameContext.getPyramidRowSize(row) : TriPeaksGameContext.getClassicRowSize(row);
            for (int col = 0; col < cardsInRow; col++) {
                boolean playable = this.isPlayable(row, col);
                if (playable) {
                    Card card = SolitaireCardPackage.getCardById(this.grid1[this.getGridIndex(row, col)]);
                    if (this.isAdjacentRank(card)) {
                        hintList.add(Hint.forPositionAlt(card, row, col));
                    }
                }
            }
        }

        if (hintList.size() != 0) {
            this.addScore(-100);
            this.incrementAdvices();
        }

        return hintList;
    }

    @Override
    protected final int computeTimeBonus() {
        int timeScore = 0;
        int oneCardLowerMultiplier = 0;

        // Hiding blocked cards, or playing outside TriPeaks rules, gives a larger time factor and
        // a smaller per-move cost.
        if (this.getGameRules().isHidePyramidBlockedCards() || (!this.getGameRules().isTriPeaks())) {
            timeScore = 170;
            oneCardLowerMultiplier = 20;
        } else {
            timeScore = 150;
            oneCardLowerMultiplier = 30;
        }

        final long seconds = this.getGameDuration() / 1000;
        // The time score is (150 − seconds, floored at 0) × the time factor. For example, 100
        // seconds with a factor of 170 gives 8500.
        int n = (int) Math.max(0L, 150L - seconds) * timeScore;

        // Example: 8500 + best streak 10 × 130 − (2 undos × 100 + 40 moves × 20 + 0 retries) =
        // 8800, clamped at 0.
        return Math.max(0, n + (this.bestSequence * 130) - ((this.getNumUndos() * 100) + (this.getNumMoves() * oneCardLowerMultiplier) + (this.getNumRetries() * 400)));
    }

    /**
     * Compares figure types, which must differ by exactly one, and also accepts 13 next to 1. A
     * waste top of 13 therefore accepts 12 or 1. The waste must not be empty.
     */
    private boolean isAdjacentRank(final Card card) {
        final Card wasteTop = this.waste.getLast();
        final int topType = wasteTop.getFigure().getType();
        final int cardType = card.getFigure().getType();
        if (cardType == (topType + 1)) {
            return true;
        } else if (cardType == (topType - 1)) {
            return true;
        } else if ((topType == 13) && (cardType == 1)) {
            return true;
        } else if ((topType == 1) && (cardType == 13)) {
            return true;
        }
        return false;
    }

    /**
     * A slot counts as uncovered when it holds a card and both slots coverA and coverA+1 in the
     * next row are empty. coverA is derived per row. In the 25-slot layout, slot 0 is covered by 6
     * and 7, slot 6 by 18 and 19, and slot 12 by 18 and 19. In the 28-slot layout, slot 2 is
     * covered by 7 and 8, slot 5 by 12 and 13, and slot 9 by 18 and 19.
     */
    private boolean isCardUncovered(final int index) {
        if (this.grid1[index] == 0) {
            return false;
        }

        int coverA = 0;
        if (this.isClassic()) {
            // Bottom row is always uncovered
            if (index >= 18) {
                return true;
            } else if (index < 6) {
                coverA = (index * 2) + 6;
            } else if (index < 12) {
                coverA = index + 12;
            } else {
                coverA = index + 6;
            }
        } else {
            // Bottom row is always uncovered
            if (index >= 18) {
                return true;
            } else if (index < 3) {
                coverA = 3 + (index * 2);
            } else if (index < 9) {
                // Within the second row, pairs of slots share a peak. The offset skips one slot at
                // each peak boundary: slots 3 and 4 start at 9 and 10, slots 5 and 6 at 12 and 13,
                // and slots 7 and 8 at 15 and 16.
                int offset = 0;
                if (index >= 5) {
                    ++offset;
                }

                if (index >= 7) {
                    ++offset;
                }

                coverA = 6 + offset + index;
            } else {
                coverA = index + 9;
            }

        }

        if ((this.grid1[coverA] == 0) && (this.grid1[coverA + 1] == 0)) {
            return true;
        }

        return false;
    }

    public final boolean isPlayable(final int row, final int col) {
        // A row or column outside the current layout is rejected before any slot is read.
        if ((row < 0) || ((!this.isClassic()) && (row > 3)) || ((this.isClassic()) && (row > 4))) {
            return false;
        } else if ((col < 0) || ((!this.isClassic()) && (col >= TriPeaksGameContext.getClassicRowSize(row))) || ((this.isClassic()) && (col >= TriPeaksGameContext.getPyramidRowSize(row)))) {
            return false;
        }

        return this.isCardUncovered(this.getGridIndex(row, col));
    }

    /**
     * Row sizes for the 25-slot layout used when isClassic(); they sum to 25 and any other row
     * gives 0.
     */
    public static int getPyramidRowSize(final int row) {
        switch (row) {
        case 0:
            return 3;
        case 1:
            return 3;
        case 2:
            return 6;
        case 3:
            return 6;
        case 4:
            return 7;
        default:
            return 0;
        }
    }

    /**
     * Row sizes for the 28-slot layout; they sum to 28 and any other row gives 0.
     */
    public static int getClassicRowSize(final int row) {
        switch (row) {
        case 0:
            return 3;
        case 1:
            return 6;
        case 2:
            return 9;
        case 3:
            return 10;
        default:
            return 0;
        }
    }

    public final int getBestSequence() {
        return this.bestSequence;
    }

    @Override
    public final void restoreSavedContext(final SolitaireSavedContext savedContext) {
        super.restoreSavedContext(savedContext);
        // The layout size is chosen after the base restore, because isClassic() reads the game
        // rules. The saved grid is then copied into a fresh array, so the live game and the
        // snapshot do not share storage.
        this.grid1 = new int[this.isClassic() ? 25 : 28];
        this.currentSequence = ((TriPeaksSavedContext) savedContext).currentSequence;
        this.bestSequence = ((TriPeaksSavedContext) savedContext).bestSequence;
        System.arraycopy(((TriPeaksSavedContext) savedContext).grid1, 0, this.grid1, 0, ((TriPeaksSavedContext) savedContext).grid1.length);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }

    @Override
    protected final int getOneStarScore() {
        return 15000;
    }

    @Override
    protected final int getTwoStarScore() {
        return 20000;
    }

    @Override
    protected final int getThreeStarScore() {
        return 23000;
    }

    @Override
    protected final int getFourStarScore() {
        return 26000;
    }

    @Override
    protected final int getUndoPenalty() {
        // Each undo costs 400 points.
        return -400;
    }

}
