/*
 * Implements Spider rules on top of the base game context. The game has ten columns and a stock
 * that is dealt one card per column, at most five times. Completed king-to-ace runs of one suit
 * are removed into finalSlot, and the game is won once eight are removed. Scoring adds points for
 * removed runs and emptied columns and deducts them for hints and undos. The end-of-game time and
 * give-up bonuses come from move count, duration, retries and column runs. Waste and foundation
 * moves are rejected because the layout has neither.
 */
package com.valtavik.solitaire.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SpiderSolitaireGameContext extends SolitaireGameContext {

    private static final long serialVersionUID = 9106138916496363801L;

    /**
     * Holds the suit of each removed complete run in removal order. Its size is the win test, and
     * a saved context copies it.
     */
    protected List<Integer> finalSlot;

    /**
     * Starts at 5, drops by one per deal, and deals stop at 0.
     */
    protected int numDealsLeft;

    public SpiderSolitaireGameContext(final SolitaireGameRules gameRules, final int startStars) {
        super(gameRules, startStars);
    }

    @Override
    protected final void initialize() {
        // The base state is initialised before the Spider-only fields are reset.
        super.initialize();
        this.finalSlot = new LinkedList<Integer>();
        this.numDealsLeft = 5;
    }

    public final int getNumDealsLeft() {
        return this.numDealsLeft;
    }

    public final List<Integer> getFinalSlot() {
        return this.finalSlot;
    }

    @Override
    protected final CardColumn createColumn(final int index) {
        return new CardColumn(index < 4 ? 5 : 4);
    }

    @Override
    protected final int getNumColumns() {
        return 10;
    }

    public final boolean hasEmptyColumn() {
        // Checks a fixed 10 columns, matching getNumColumns.
        for (int index = 0; index < 10; index++) {
            if (this.columns.get(index).isEmptyColumn()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean isWon() {
        return this.finalSlot.size() == 8;
    }

    @Override
    public final boolean canPlaceOnColumn(final Card card, final int columnIndex) {
        if (card == null) {
            return false;
        }

        final Card topCard = this.columns.get(columnIndex).getTopCard();
        if (topCard == null) {
            return true;
        }
        return topCard.getRank() == (card.getRank() + 1);
    }

    /**
     * Returns true when every visible card after cardIndex is the same suit and exactly one rank
     * below its predecessor, starting from parentCard. For example, 9♠ followed by 8♠ and 7♠ is
     * valid, while 9♠ followed by 8♥ is not. The last visible card is valid by itself, and a
     * cardIndex past the end gives false. parentCard is taken as given and not compared with the
     * card at cardIndex.
     */
    public final boolean isValidSequence(final Card parentCard, final int columnIndex, final int cardIndex) {
        final CardColumn column = this.columns.get(columnIndex);
        if (column.getVisibleCards().size() == (cardIndex + 1)) {
            return true;
        }

        int suit = parentCard.getSuit();
        int rank = parentCard.getRank();

        final int size = column.getVisibleCards().size();
        if (size > cardIndex) {
            for (int index = cardIndex + 1; index < size; index++) {
                final Card card = column.getVisibleCards().get(index);
                if ((card.getSuit() != suit) || (card.getRank() != (rank - 1))) {
                    return false;
                }
                suit = card.getSuit();
                rank = card.getRank();
            }

            return true;
        }

        return false;
    }

    /**
     * Reads the last 13 visible cards from the bottom up. The bottom card must be rank 1, the next
     * rank 2, and so on up to 13, all of the first card's suit. With fewer than 13 cards it
     * returns before indexing.
     */
    public final boolean isCompleteSequence(final int columnIndex) {
        final CardColumn column = this.columns.get(columnIndex);
        final int childrenSize = column.getVisibleCards().size();
        if (childrenSize < 13) {
            return false;
        }

        int suit = -1;
        final int rank = 1;

        for (int rankOffset = rank; rankOffset <= 13; ++rankOffset) {
            final Card card = column.getVisibleCards().get(childrenSize - rankOffset);

            // rank
            if (card.getRank() != rankOffset) {
                return false;
            }

            // suit
            if (suit == -1) {
                suit = card.getSuit();
            }

            else if (suit != card.getSuit()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The parameter is used as a column index. The completeness check runs first, so the loop
     * below only collects the 13 verified cards.
     */
    public final boolean removeCompleteSequence(final int cardIndex) {
        if (!this.isCompleteSequence(cardIndex)) {
            return false;
        }

        final CardColumn column = this.columns.get(cardIndex);

        final List<Card> removeCards = new ArrayList<Card>(13);
        final int childrenSize = column.getVisibleCards().size();
        int suit = -1;

        for (int rank = 1; rank <= 13; rank++) {
            final Card card = column.getVisibleCards().get(childrenSize - rank);
            // All 13 cards share one suit, so the value kept after the loop is the suit of the
            // run.
            suit = card.getSuit();
            removeCards.add(card);
        }

        column.removeCards(removeCards, true);

        this.finalSlot.add(suit);

        int points = 0;

        final int gameType = this.getGameRules().getGameType();
        // The reward depends on game type 4, 3 or 2; any other type adds 0.
        switch (gameType) {
        case 4:
            points = 1040;
            break;
        case 3:
            points = 780;
            break;
        case 2:
            points = 520;
            break;
        }

        this.addScore(points);

        return true;
    }

    @Override
    public final boolean drawCards() {
        // A deal needs deals remaining and a non-empty stock. It also needs either the rule
        // allowing deals onto empty columns or no empty column.
        final boolean canDraw = this.numDealsLeft != 0 && !this.stock.isEmpty() && ((this.getGameRules().isSpiderAllowToDealOnEmpty()) || (!this.hasEmptyColumn()));
        if (canDraw) {
            for (final CardColumn column : this.columns) {
                // Takes one card from the front of the stock for each column, ten per deal.
                column.addCard(this.stock.remove(0));
            }
            this.numDealsLeft--;
            // A deal counts as one move.
            this.registerMove();

            return true;
        }

        return false;
    }

    @Override
    public final List<Hint> getHints() {
        // For every visible card in every column, a hint is added for each other column where the
        // run from that card is valid and its head card can be placed. The same card can therefore
        // appear once per fitting target column. A non-empty result costs 200, 100 or 50 points by
        // game type, charged once per call.
        final List<Hint> hints = new ArrayList<Hint>(10);
        int columnIndex = 0;
        int cardIndex;
        for (final CardColumn column : this.columns) {
            cardIndex = 0;
            for (final Card card : column.getVisibleCards()) {
                for (int targetColumnIndex = 0; targetColumnIndex < 10; targetColumnIndex++) {
                    if ((targetColumnIndex != columnIndex) && (this.isValidSequence(card, columnIndex, cardIndex)) && (this.canPlaceOnColumn(card, targetColumnIndex))) {
                        hints.add(Hint.forPosition(card, columnIndex, cardIndex));
                    }
                }

                cardIndex++;
            }

            columnIndex++;
        }

        if (hints.size() != 0) {
            int points = 0;

            final int gameType = this.getGameRules().getGameType();

            switch (gameType) {
            case 4:
                points = -200;
                break;

            case 3:
                points = -100;
                break;

            default:
                points = -50;
                break;
            }

            this.addScore(points);
            this.incrementAdvices();
        }

        return hints;
    }

    @Override
    protected final int getOneStarScore() {
        return 14000;
    }

    @Override
    protected final int getTwoStarScore() {
        return 18500;
    }

    @Override
    protected final int getThreeStarScore() {
        return 22500;
    }

    @Override
    protected final int getFourStarScore() {
        return 27200;
    }

    @Override
    protected final int getUndoPenalty() {
        return -100;
    }

    @Override
    protected final int computeTimeBonus() {
        // This value is a seconds allowance: 200 when dealing onto empty columns is allowed in
        // Spider rules, and 600 otherwise.
        int timeScore = 0;

        if (this.getGameRules().isSpiderAllowToDealOnEmpty() && this.getGameRules().isSpider()) {
            timeScore = 200;
        } else {
            timeScore = 600;
        }

        int n = 0;
        final int spiderNumSuits = this.getGameRules().getSpiderNumSuits();
        // The move bonus is (limit − moves) × 250, clamped at 0. The limit is 130, 150 or 170 for
        // 1, 2 or 4 suits, and other suit counts earn nothing. For example, 2 suits and 120 moves
        // give 30 × 250 = 7500.
        switch (spiderNumSuits) {
        case 1:
            n = (130 - this.getNumMoves()) * 250;
            n = Math.max(0, n);
            break;
        case 2:
            n = (150 - this.getNumMoves()) * 250;
            n = Math.max(0, n);
            break;
        case 4:
            n = (170 - this.getNumMoves()) * 250;
            n = Math.max(0, n);
            break;
        }

        final long seconds = this.getGameDuration() / 1000;

        // Example: total score 20000, no retries, n = 7500, allowance 600 and 400 seconds played
        // give 5000 + 7500 + 200 × 25 = 17500. Running past the allowance makes the last term
        // negative, and the whole result is clamped at 0.
        return Math.max(0, (int) ((this.getTotalScore() / 4) - (this.getNumRetries() * 350) + n + ((timeScore - seconds) * 25)));
    }

    @Override
    protected final int computeGiveupBonus() {
        int remaining = 0;
        for (final CardColumn column : this.getColumns()) {
            // Each column contributes its getLongestRun(false) value, and the sum is worth 30
            // points per unit.
            remaining += column.getLongestRun(false);
        }

        return remaining * 30;
    }

    @Override
    public final boolean moveWasteToFoundation(final Card card) {
        return false;
    }

    @Override
    public final boolean moveWasteToColumn(final Card targetCard, final int columnIndex) {
        return false;
    }

    @Override
    public final boolean moveColumnToFoundation(final Card targetCard, final int columnIndex) {
        return false;
    }

    @Override
    public final boolean moveFoundationToColumn(final Card targetCard, final int columnIndex) {
        return false;
    }

    @Override
    public final boolean moveStackBetweenColumns(final List<Card> targetStack, final int oldColumnIndex, final int columnIndex) {
        // The move is registered before any cards change hands. Emptying the source column earns
        // 150 points.
        if (this.canMoveStackToColumn(targetStack, columnIndex)) {
            final CardColumn oldColumn = this.columns.get(oldColumnIndex);

            this.registerMove();

            final boolean empty = oldColumn.removeCards(targetStack, true);
            if (empty) {
                this.addScore(150);
            }

            final CardColumn newColumn = this.columns.get(columnIndex);
            newColumn.addCards(targetStack);

            return true;
        }

        return false;
    }

    @Override
    public final void restoreSavedContext(final SolitaireSavedContext savedContext) {
        // The existing finalSlot list is refilled rather than replaced, so other holders of that
        // list see the restored suits. The cast requires a Spider saved context.
        super.restoreSavedContext(savedContext);
        this.finalSlot.clear();
        this.finalSlot.addAll(((SpiderSolitaireSavedContext) savedContext).finalSlot);

        this.numDealsLeft = ((SpiderSolitaireSavedContext) savedContext).numDealsLeft;
    }
}
