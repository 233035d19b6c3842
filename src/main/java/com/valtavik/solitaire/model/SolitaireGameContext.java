package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The base context class for Klondike packs.
 * 
 */
public class SolitaireGameContext implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 2982925019928649282L;

    /** The columns of cards. */
    protected LinkedList<CardColumn> columns;

    /** The cards in stock. */
    protected transient LinkedList<Card> stock;

    /** The foundation suit 3. */
    protected transient LinkedList<Card> foundationSuit3;

    /** The cards in the waste. */
    protected transient LinkedList<Card> waste;

    /** The cards to be displayed in the waste. */
    protected transient LinkedList<Card> visibleWaste;

    /** The foundation suit 2. */
    protected transient LinkedList<Card> foundationSuit2;

    /** The foundation suit 0. */
    protected transient LinkedList<Card> foundationSuit0;

    /** The foundation suit 1. */
    protected transient LinkedList<Card> foundationSuit1;

    /** The score. */
    private int score;

    /** The time malus. */
    private int timeMalus;

    /** The game duration. */
    private long gameDuration;

    /** The number of undos. */
    private int numUndos;

    /** The number advices. */
    private int numAdvices;

    /** The number of retries. */
    private int numRetries;

    /** The number of card pack finished. */
    private int numCardPackFinish;

    /** the number of moves performed by the user. */
    private int numMoves;

    /** The time points bonus. */
    private int timePointsBonus;

    /** True if this game is winnable. */
    private boolean actualWinnable;

    /** The game rules. */
    private SolitaireGameRules gameRules;

    /** The type. */
    private int type;

    /** The last score difference. */
    private int lastScoreDiff;

    /** The finished flag. */
    protected boolean finished;

    /** The give up bonus. */
    private int giveupBonus;

    /** Statistics log. */
    protected StringBuilder log;

    /** Internal flag for data sent. */
    public boolean dataSent;

    /**
     * Initialize the context matching the rules passed as parameter.
     * 
     * @param rules rules to apply
     * @param numRetries number of retries used to pass this deal
     */
    public SolitaireGameContext(SolitaireGameRules rules, int numRetries) {
        // The log is created before initialize() runs. initialize() can be overridden and is
        // called from this constructor, so an override runs before the subclass's own field
        // initializers.
        gameRules = rules;
        type = gameRules.getGameType();
        actualWinnable = rules.isWinnable();
        this.numRetries = numRetries;
        log = new StringBuilder();
        initialize();
    }

    /**
     * @return the gameDuration
     */
    public final long getGameDuration() {
        return gameDuration;
    }

    /**
     * The type of the game.
     * 
     * @return the game type
     */
    public final int getType() {
        return type;
    }

    /**
     * @return the rules the game is played with
     */
    public final SolitaireGameRules getGameRules() {
        return gameRules;
    }

    /**
     * Copy a column.
     * 
     * @param source the column to copy
     * @return the copied column
     */
    protected CardColumn copyColumn(CardColumn source) {
        return new CardColumn(source);
    }

    /**
     * Sets the game duration.
     * 
     * @param duration the gameDuration to set
     */
    public final void setGameDuration(long duration) {
        this.gameDuration = duration;
        // Whole seconds only. For example, a duration of 20999 ms gives sec = 20.
        long sec = gameDuration / 1000;

        // add a time malus every 10 seconds while the score exceeds it
        if (sec > 0 && (sec % 10) == 0 && score > timeMalus) {
            this.timeMalus += 10;
        }
    }

    /**
     * Adds points to the raw score and register the last score diff.
     * 
     * @param points the points to add or subtract
     */
    public final void addScore(int points) {
        // lastScoreDiff keeps the requested points, not the change after clamping. From score 30,
        // addScore(-100) leaves score at 0 and lastScoreDiff at -100.
        score += points;
        lastScoreDiff = points;
        // The raw score never goes below zero.
        score = Math.max(score, 0);
    }

    /**
     * Register a move for statistics purpose.
     */
    public final void registerMove() {
        ++numMoves;
        // Resets lastScoreDiff, so a move that scores must call addScore after this call for the
        // diff to reflect its points.
        lastScoreDiff = 0;
    }

    /**
     * Checks if is there any waste card.
     * 
     * @return true, if successful
     */
    public final boolean hasWaste() {
        return !waste.isEmpty();
    }

    /**
     * @return the number of moves
     */
    public final int getNumMoves() {
        return numMoves;
    }

    /**
     * @return the total score including bonus
     */
    public final int getTotalScore() {
        // Bonuses and malus are applied here, never to the raw score. For example, 800 + 0 + 300 -
        // 40 gives 1060, and a negative sum gives 0.
        return Math.max(0, score + giveupBonus + timePointsBonus - timeMalus);
    }

    /**
     * @return the raw score (without bonus)
     */
    public final int getRawScore() {
        return score;
    }

    /**
     * @return the last score diff
     */
    public final int getLastScoreDiff() {
        return lastScoreDiff;
    }

    /**
     * @return the numAdvices
     */
    public final int getNumAdvices() {
        return numAdvices;
    }

    /**
     * Initialize the context.
     */
    protected void initialize() {
        // Builds a fresh column list. Subclasses change the count through getNumColumns() and the
        // column type through createColumn().
        columns = new LinkedList<CardColumn>();

        // build empty table
        for (int i = 0; i < getNumColumns(); ++i) {
            columns.addLast(createColumn(i));
        }

        // also build empty stock, foundation and waste
        foundationSuit3 = new LinkedList<Card>();
        foundationSuit2 = new LinkedList<Card>();
        foundationSuit0 = new LinkedList<Card>();
        foundationSuit1 = new LinkedList<Card>();
        stock = new LinkedList<Card>();
        waste = new LinkedList<Card>();
        visibleWaste = new LinkedList<Card>();
    }

    /**
     * Creates a solitaire column.
     * 
     * @param columnIndex the index.
     * @return the clonable card column
     */
    protected CardColumn createColumn(int columnIndex) {
        return new CardColumn(columnIndex);
    }

    /**
     * Load the provided state.
     * 
     * @param state the state to restore
     */
    public void restoreSavedContext(SolitaireSavedContext state) {
        // load the state
        loadState(state);
        // The penalty must come after loadState, because loadState overwrites the score. It is
        // added on top of the restored score, and numUndos itself is never restored.
        addScore(getUndoPenalty());
        numUndos++;
    }

    /**
     * @return the numRetries.
     */
    public final int getNumRetries() {
        return numRetries;
    }

    /**
     * Apply the restoration process for the passed saved data.
     * 
     * @param state the active saved context
     */
    public void loadState(SolitaireSavedContext state) {

        // table
        foundationSuit3.clear();
        foundationSuit3.addAll(state.foundationSuit3);
        foundationSuit2.clear();
        foundationSuit2.addAll(state.foundationSuit2);
        foundationSuit0.clear();
        foundationSuit0.addAll(state.foundationSuit0);
        foundationSuit1.clear();
        foundationSuit1.addAll(state.foundationSuit1);
        stock.clear();
        stock.addAll(state.stock);
        waste.clear();
        waste.addAll(state.waste);
        visibleWaste.clear();
        visibleWaste.addAll(state.visibleWaste);
        score = state.score;

        // state.columns must not hold more columns than this context, or columns.get(i) throws
        // IndexOutOfBoundsException.
        int i = 0;

        // for each column
        for (CardColumn stateColumn : state.columns) {
            // copy the state into the existing column instance
            columns.get(i).copyFrom(stateColumn);
            i++;
        }

        // A restored state never reports a pending score change.
        lastScoreDiff = 0;
        numCardPackFinish = state.numPackFinished;
        finished = state.finished;
        numRetries = state.numRetry;

        // A time of zero means the snapshot was taken without keeping the duration. In that case
        // the current clock and move count are left as they are.
        if (state.time > 0) {
            // restore the saved time and moves
            gameDuration = state.time;
            numMoves = state.numMoves;
        }
    }

    /**
     * @return the numUndos
     */
    public final int getNumUndos() {
        return numUndos;
    }

    /**
     * Deal the pack into the columns and put the remaining cards in the stock.
     * 
     * @param scp the pack of card to distribute, the pack is emptied by this operation
     */
    public void dealCardPack(SolitaireCardPackage scp) {
        // deal in each column
        for (CardColumn stack : columns) {
            // Each column takes its cards from scp in column order. Only what remains after all
            // columns have dealt goes to the stock.
            stack.deal(scp);
        }

        // set the remaining cards in the stock
        stock.addAll(scp.getDeck());
        // Empties the package so the same cards cannot be dealt twice.
        scp.getDeck().clear();
    }

    /**
     * Return the number of cards in the stock.
     * 
     * @return the size of the stock
     */
    public final int getStockSize() {
        return stock.size();
    }

    /**
     * Checks whether a card can be drawn from the stock.
     * 
     * @return true, if successful
     */
    public boolean canDraw() {
        // can draw if no pack limit is set or it is not reached, and there
        // are cards left in the stock or in the waste
        return (gameRules.getMaxPackFinished() == 0 || numCardPackFinish < gameRules
                .getMaxPackFinished())
                && (!stock.isEmpty() || !waste.isEmpty());
    }

    /**
     * Return the number of remaining packs according to the rules.
     * 
     * @return the remaining packs or -1 when no limit is applied
     */
    public final int getRemainingPacks() {
        // Returns -1 only for a limit of 0 or less. With the default limit of Integer.MAX_VALUE
        // this returns a very large positive count.
        if (gameRules.getMaxPackFinished() > 0) {
            return gameRules.getMaxPackFinished() - numCardPackFinish;
        } else {
            return -1;
        }
    }

    /**
     * Move the given number of cards from the stock to the waste according the specified draw mode,
     * or turn the waste back into the stock when the stock is empty. The operation fails only when
     * the max number of finished packs has been reached.
     * 
     * @return true, if successful
     */
    public boolean drawCards() {
        // Once the pack limit is reached, drawing fails even if cards remain in the stock or the
        // waste.
        if ((gameRules.getMaxPackFinished() != 0 && numCardPackFinish >= gameRules
                .getMaxPackFinished())) {
            // no more pack to turn
            return false;
        }

        // Recycling keeps the order. Draws take from the stock front and append to the waste end,
        // so the cards come out again in the same sequence. Recycling is not counted as a move.
        if (stock.isEmpty() && !waste.isEmpty()) {
            // the stock is empty: turn the waste back into the stock
            stock.addAll(waste);
            waste.clear();

            // The penalties depend on numCardPackFinish counted before this recycle, and it is
            // incremented whenever a draw empties the stock. In draw-one mode every recycle after
            // an emptied stock costs 200. In draw-three mode the recycle is penalized only once
            // the count exceeds 2.
            if (gameRules.getNumOpenCards() == 1) {
                // draw one mode, the penalty applies after the first pass
                if (numCardPackFinish > 0) {
                    addScore(-200);
                }
            } else if (gameRules.getNumOpenCards() == 3) {
                if (numCardPackFinish > 2) {
                    // draw three mode, the penalty applies after the third pass
                    addScore(-125);
                }
            }
        } else {
            // for both mode, draw the correct number of card or less if there
            // is not enough
            int numToDraw = gameRules.getNumOpenCards();

            // Fewer cards are drawn when the stock runs short. For example, 2 left in draw-three
            // mode moves 2.
            int i = 0;
            while (!stock.isEmpty() && i < numToDraw) {
                waste.addLast(stock.removeFirst());
                i++;
            }

            // register the draw as a move
            registerMove();
        }

        // A pass counts as finished as soon as the stock is empty, before the next recycle.
        if (stock.isEmpty()) {
            incrementPacksFinished();
        }

        // always refresh the visible waste
        updateVisibleWaste();

        return true;
    }

    /**
     * Increment packs finished.
     */
    protected final void incrementPacksFinished() {
        this.numCardPackFinish++;
    }

    /**
     * Return the visible cards in the waste.
     * 
     * @return the visibleWaste
     */
    public List<Card> getVisibleWaste() {
        return visibleWaste;
    }

    /**
     * Update the visible waste cards according to the internal flags.
     */
    private void updateVisibleWaste() {
        // The list is rebuilt from scratch, so stale entries never remain.
        visibleWaste.clear();

        if (!waste.isEmpty()) {
            // update the visible waste according to the rules
            if (gameRules.getNumOpenCards() > 1) {

                // show the last cards of the waste
                int start = Math.max(0, waste.size() - gameRules.getNumOpenCards());
                // For example, in draw-three mode with 5 waste cards, start = 2 and end = 3, so
                // indexes 2..4 are shown. With 2 cards, start = 0 and end = 2, so indexes 0..1 are
                // shown. The waste order is kept.
                int end = Math.min(gameRules.getNumOpenCards(), waste.size());

                for (int i = start; i < start + end; i++) {
                    visibleWaste.add(waste.get(i));
                }
            } else {
                // always open the top card and the second top card if it exists
                if (waste.size() > 1) {
                    // In draw-one mode the second-top card comes first, so the top card is always
                    // the last entry.
                    visibleWaste.add(waste.get(waste.size() - 2));
                }

                visibleWaste.add(waste.getLast());
            }
        }
    }

    /**
     * Refresh the visible waste according with the top card of the waste.
     */
    public final void refreshVisibleWaste() {
        // In multi-card mode the view is rebuilt only once it is empty. After the top card is
        // played, the remaining shown cards stay, and older waste cards are not pulled in.
        if (!waste.isEmpty()
                && (gameRules.getNumOpenCards() == 1 || visibleWaste.isEmpty())) {
            updateVisibleWaste();
        }
    }

    /**
     * Check for win bonus. This method checks whether the player wins the game, and applies the
     * time bonus the first time the game is won, or applies the give up bonus.
     */
    public final void checkWinBonus() {
        // won is computed once, so the flag and the bonus choice use the same result.
        boolean won = isWon();
        // finished only ever turns on here. A finished game stays finished even if isWon() later
        // turns false.
        finished = finished || won;

        // checks for win, when the first time will be detected no time bonus was
        // set already
        if (finished && won && timePointsBonus == 0) {
            // Each bonus is computed only while its stored value is 0. The time bonus is computed
            // before it is set, so it is not part of getTotalScore() at that moment.
            timePointsBonus = computeTimeBonus();
        } else if (finished && !won && giveupBonus == 0) {
            giveupBonus = computeGiveupBonus();
        }
    }

    /**
     * Give up the game by marking it finished.
     */
    public final void giveUp() {
        giveupBonus = computeGiveupBonus();
        finished = true;
    }

    /**
     * Calculate the time bonus according to the actual total score, the number of retries and the
     * game duration.
     * 
     * @return the int
     */
    protected int computeTimeBonus() {
        // penalty per second of play
        int timeMod = 10;

        // The per-second cost rises to 12 for group-one games that allow any card on an empty
        // column.
        if (!gameRules.isStartWithAKing() && gameRules.isKlondike()) {
            timeMod = 12;
        }

        // For example, a total of 5000, 1 retry, 300 s and timeMod 10 give 10000 - 180 - 3000 =
        // 6820. Negative results become 0.
        return Math.max(0,
                (int) (getTotalScore() * 2 - numRetries * 180 - timeMod * (gameDuration / 1000)));
    }

    /**
     * Return the numPacksFinished.
     * 
     * @return the number of finished card packs
     */
    public final int getNumPacksFinished() {
        return numCardPackFinish;
    }

    /**
     * Return the finished status (true for won or give up).
     * 
     * @return true, if successful
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Checks if is game won.
     * 
     * @return true, if successful
     */
    public boolean isWon() {
        // A win needs exactly 13 cards on each of the four foundations.
        return foundationSuit3.size() == 13 && foundationSuit1.size() == 13
                && foundationSuit2.size() == 13 && foundationSuit0.size() == 13;
    }

    /**
     * Gets the foundation.
     * 
     * @param suit the suit
     * @return the foundation
     */
    protected final LinkedList<Card> getFoundation(int suit) {
        // Returns null for any suit outside 0..3, and callers that dereference the result then
        // throw.
        LinkedList<Card> foundation = null;

        switch (suit) {
        case 3:
            foundation = foundationSuit3;
            break;

        case 2:
            foundation = foundationSuit2;
            break;

        case 0:
            foundation = foundationSuit0;
            break;

        case 1:
            foundation = foundationSuit1;
            break;

        default:
            break;
        }
        return foundation;
    }

    /**
     * Checks if the card is at the top of the waste.
     * 
     * @param card the card to check
     * @return true, if it's the top waste
     */
    public final boolean isWasteTop(Card card) {
        // Compares by identity, so the argument must be the same Card instance held in the waste,
        // not an equal card.
        return !waste.isEmpty() && waste.getLast() == card;
    }

    /**
     * Check if the card passed can be placed on the foundation.
     * 
     * @param card the card to place on the foundation
     * @return true, if successful
     */
    public boolean canPlaceOnFoundation(Card card) {
        if (card == null) {
            return false;
        }

        LinkedList<Card> foundation = getFoundation(card.getSuit());
        return isNextInSequence(foundation, card);
    }

    /**
     * Checks if the card is next in sequence on foundation.
     * 
     * @param foundation the foundation
     * @param card the card
     * @return true, if successful
     */
    protected static boolean isNextInSequence(LinkedList<Card> foundation, Card card) {
        // An empty foundation counts as top rank 0, so only a rank-1 card can start it.
        int foundationTop = 0;
        if (!foundation.isEmpty()) {
            foundationTop = foundation.getLast().getRank();
        }

        // the card is directly following the rank of the foundation
        return card.getRank() == foundationTop + 1;
    }

    /**
     * Try to move the passed card from waste to foundation and register statistics in case of
     * success.
     * 
     * @param card the card to move
     * @return true, if successful
     */
    public boolean moveWasteToFoundation(Card card) {
        // The card must be both the current waste top and the next rank on its suit's foundation.
        if (isWasteTop(card) && canPlaceOnFoundation(card)) {

            // move the card to foundation
            getFoundation(card.getSuit()).addLast(card);
            // The card is already on the foundation, so removing the waste end drops exactly that
            // card.
            waste.removeLast();
            visibleWaste.remove(card);
            // Refreshes only after removal, so the new waste top can become visible.
            refreshVisibleWaste();
            // registerMove comes before addScore so that lastScoreDiff ends at 60.
            registerMove();
            addScore(60);
            return true;
        }
        return false;
    }

    /**
     * Try to move the top card of the column to the foundation and register statistics in case of
     * success.
     * 
     * @param card the card to move
     * @param columnIndex the column index
     * @return true, if successful
     */
    public boolean moveColumnToFoundation(Card card, int columnIndex) {
        if (canPlaceOnFoundation(card)) {
            CardColumn column = columns.get(columnIndex);
            // Only the exact top card instance of the column may move.
            if (column.getTopCard() == card) {
                // move the card to foundation
                getFoundation(card.getSuit()).addLast(card);
                registerMove();

                // remove the card and award point if there was a revelation
                if (column.removeCards(Collections.singletonList(card),
                        gameRules.isAutoOpenColumnCard())) {
                    // The reveal adds 25 on top of the foundation score. With the default of 60
                    // that gives 85.
                    addScore(getFoundationScore(card.getSuit()) + 25);
                } else {
                    addScore(getFoundationScore(card.getSuit()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Award the reveal of a card in the column.
     * 
     * @param columnIndex the column index
     */
    public final void awardReveal(int columnIndex) {

        // only award a reveal if the column confirms that a card was open
        CardColumn column = columns.get(columnIndex);
        // The score is awarded only when the column reports that it actually revealed a card.
        if (column != null && column.revealCard()) {

            // the column can be safely revealed, award the revelation score
            addScore(25);
        }
    }

    /**
     * Gets the foundation top card.
     * 
     * @param suit the suit
     * @return the foundation top
     */
    public final Card getFoundationTop(int suit) {
        LinkedList<Card> fnd = getFoundation(suit);
        if (fnd.isEmpty()) {
            return null;
        }

        return fnd.getLast();
    }

    /**
     * Gets the foundation second top card.
     * 
     * @param suit the suit
     * @return the foundation second top
     */
    public final Card getFoundationSecondTop(int suit) {
        LinkedList<Card> fnd = getFoundation(suit);
        // A second top card needs at least two cards on the foundation.
        if (fnd.size() <= 1) {
            return null;
        }

        return fnd.get(fnd.size() - 2);
    }

    /**
     * Gets the number of stars from the current total score, the number of undos and the number of
     * retries.
     * 
     * @return the stars
     */
    public final int getStars() {
        // Tiers are checked from highest to lowest, so the first match wins. 4 stars need fewer
        // than 3 undos, no retry and at least 12200 points. 3 stars need fewer than 12 undos and
        // at least 11700 points.
        int s = getTotalScore();
        int stars = 0;

        // four stars require few undos and no retry, three stars a limited
        // number of undos
        if (numUndos < 3 && numRetries == 0 && s >= getFourStarScore()) {
            stars = 4;
        } else if (numUndos < 12 && s >= getThreeStarScore()) {
            stars = 3;
        } else if (s >= getTwoStarScore()) {
            stars = 2;
        } else if (s >= getOneStarScore()) {
            stars = 1;
        }

        return stars;
    }

    /**
     * Gets the columns.
     * 
     * @return the columns list
     */
    public final LinkedList<CardColumn> getColumns() {
        return columns;
    }

    /**
     * Try to move the card from waste to column and register statistics if the move was successful.
     * 
     * @param card the card to move
     * @param columnIndex the column index
     * @return true, if successful
     */
    public boolean moveWasteToColumn(Card card, int columnIndex) {
        // Same identity rule as isWasteTop: only the waste top instance may move.
        if (!waste.isEmpty() && waste.getLast() == card
                && canPlaceOnColumn(card, columnIndex)) {
            CardColumn column = columns.get(columnIndex);

            // moved card out of waste
            waste.removeLast();
            column.addCard(card);
            visibleWaste.remove(card);
            refreshVisibleWaste();
            registerMove();
            addScore(+45);
            return true;
        }
        return false;
    }

    /**
     * Try to move the top card of the foundation to the column and register statistics if the move
     * was successful.
     * 
     * @param card the card to move
     * @param columnIndex the column index to place the selected card on
     * @return true, if successful
     */
    public boolean moveFoundationToColumn(Card card, int columnIndex) {
        if (getFoundationTop(card.getSuit()) == card
                && canPlaceOnColumn(card, columnIndex)) {
            CardColumn column = columns.get(columnIndex);

            // move it out of foundation
            getFoundation(card.getSuit()).removeLast();
            column.addCard(card);
            registerMove();
            // Taking a card back from a foundation costs 75 points.
            addScore(-75);
            return true;
        }
        return false;
    }

    /**
     * Try to move the passed stack to the target column index and register statistics if the move
     * was successful.
     * 
     * @param card the card to move and all valid cards that follow it
     * @param sourceColumnIndex the source column index
     * @param targetColumnIndex the target column index
     * @return true, if successful
     */
    public boolean moveStackBetweenColumns(List<Card> card, int sourceColumnIndex,
            int targetColumnIndex) {
        // do a sanity check before starting any move
        if (columns != null && sourceColumnIndex >= 0
                && sourceColumnIndex < columns.size()
                && canMoveStackToColumn(card, targetColumnIndex)) {

            // found the column that contains the given card
            CardColumn sourceColumn = columns.get(sourceColumnIndex);

            // explicitly use the auto open card property
            if (sourceColumn.removeCards(card, gameRules.isAutoOpenColumnCard())) {
                // award points when a covered card was revealed
                addScore(25);
            }

            // add the stack to the target column
            columns.get(targetColumnIndex).addCards(card);

            // registerMove comes after the reveal award here, so lastScoreDiff ends at 0 after a
            // stack move.
            registerMove();
            return true;
        }

        return false;
    }

    /**
     * Check whether the passed stack can be placed on the given column. This method is an
     * encapsulation of the original method {@link #canPlaceOnColumn(Card, int)} to handle the case
     * when there are more than one card in the stack.
     * 
     * @param stack the stack to move to the target column
     * @param targetColumnIndex the target column index
     * @return true, if the stack can be moved to the column
     */
    public boolean canMoveStackToColumn(List<Card> stack, int targetColumnIndex) {
        // A null or empty stack can never be moved.
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // this card is always the card at the bottom of the array
        Card firstCard = stack.get(0);
        // Only the first card is checked against the target column. The order of the rest of the
        // stack is not verified here.
        return canPlaceOnColumn(firstCard, targetColumnIndex);
    }

    /**
     * Check whether the passed card can be placed on the given column according the rules.
     * 
     * @param card the card to place
     * @param columnIndex the column index
     * @return true, if successful
     */
    public boolean canPlaceOnColumn(Card card, int columnIndex) {

        if (card == null) {
            return false;
        }

        CardColumn column = columns.get(columnIndex);
        Card columnCard = column.getTopCard();

        // On an empty column the king rule applies. Without it, any card may be placed.
        if (columnCard == null) {
            // a king has rank 13
            return !requiresKingOnEmpty() || card.getRank() == 13;
        }

        // Both branches need the column top to be exactly one rank higher. With alternate colors
        // off, the card must be the same color as the top card, not just any color.
        if (gameRules.isAlternateColumnColors()) {
            // check for a sequence of values that is descending and
            // use alternate colors
            return Color.isBlack(columnCard.getSuit()) != Color.isBlack(card.getSuit())
                    && columnCard.getRank() == card.getRank() + 1;
        } else {
            // non alternate column colors
            return Color.isBlack(columnCard.getSuit()) == Color.isBlack(card.getSuit())
                    && columnCard.getRank() == card.getRank() + 1;
        }
    }

    /**
     * Requires king on empty.
     * 
     * @return true, if successful
     */
    protected boolean requiresKingOnEmpty() {
        // kings are required on empty columns when the rules say so
        return gameRules.isStartWithAKing();
    }

    /**
     * Checks if is auto finishable.
     * 
     * @return true, if is auto finishable
     */
    public boolean isAutoFinishable() {
        // A finished game is never auto-finishable.
        if (finished) {
            return false;
        }

        // check if there is no hidden cards
        for (CardColumn column : columns) {
            // Any hidden card in any column blocks auto-finish.
            if (!column.getHiddenCards().isEmpty()) {
                return false;
            }
        }

        // -1 lets the first card of each suit pass whatever its rank. The counters are shared
        // between the waste and stock scans.
        int foundationHeart = -1;
        int foundationSpade = -1;
        int foundationClub = -1;
        int foundationDiamond = -1;

        // the waste and the stock must be sorted by rank for each suit, it
        // can't work if a card in waste or stock was under a "stop" card
        if (!waste.isEmpty()) {
            // The scan runs from the waste top downward, and ranks must strictly increase per
            // suit. Cards with a suit outside 0..3 are not checked.
            for (int i = waste.size() - 1; i >= 0; --i) {
                Card card = waste.get(i);
                int suit = card.getSuit();
                int rank = card.getRank();

                if (suit == 1) {
                    if (foundationHeart < rank) {
                        foundationHeart = rank;
                    } else {
                        return false;
                    }
                } else if (suit == 0) {
                    if (foundationSpade < rank) {
                        foundationSpade = rank;
                    } else {
                        return false;
                    }
                } else if (suit == 3) {
                    if (foundationClub < rank) {
                        foundationClub = rank;
                    } else {
                        return false;
                    }
                } else if (suit == 2) {
                    if (foundationDiamond < rank) {
                        foundationDiamond = rank;
                    } else {
                        return false;
                    }
                }
            }
        }

        if (!stock.isEmpty()) {
            // In draw-one mode the stock is scanned from its last card to its first. The counters
            // continue from the waste, so its ranks must also exceed the waste ranks of the same
            // suit.
            if (gameRules.getNumOpenCards() == 1) {
                // draw one mode, check the stock order as well
                for (int i = stock.size() - 1; i >= 0; --i) {
                    Card card = stock.get(i);
                    int suit = card.getSuit();
                    int rank = card.getRank();

                    if (suit == 1) {
                        if (foundationHeart < rank) {
                            foundationHeart = rank;
                        } else {
                            return false;
                        }
                    } else if (suit == 0) {
                        if (foundationSpade < rank) {
                            foundationSpade = rank;
                        } else {
                            return false;
                        }
                    } else if (suit == 3) {
                        if (foundationClub < rank) {
                            foundationClub = rank;
                        } else {
                            return false;
                        }
                    } else if (suit == 2) {
                        if (foundationDiamond < rank) {
                            foundationDiamond = rank;
                        } else {
                            return false;
                        }
                    }
                }
            } else {
                // with more open cards, only a single stock card is accepted
                if (stock.size() > 1) {
                    // In multi-card draw mode the stock order is not checked, but at most one card
                    // may remain there.
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Search and return hints for the player to place a card to the foundation, or build columns.
     * 
     * @return the hints
     */
    public List<Hint> getHints() {
        // The column scans below assume exactly 7 columns, whatever getNumColumns() returns.
        List<Hint> hints = new ArrayList<Hint>(10);

        // The waste top yields at most one hint. A foundation target is preferred over a column
        // target.
        Card wasteCard = waste.isEmpty() ? null : waste.getLast();
        if (wasteCard != null) {
            if (canPlaceOnFoundation(wasteCard)) {
                // the waste card can go to a foundation
                hints.add(Hint.forCard(wasteCard));
            } else {
                // check if the card can be placed on one column
                for (int i = 0; i < 7; i++) {
                    if (canPlaceOnColumn(wasteCard, i)) {
                        hints.add(Hint.forCard(wasteCard));
                        break;
                    }
                }
            }
        }

        // check next for columns hints
        int i = 0;
        // getTopCard() on an empty column is passed on, and canPlaceOnFoundation rejects null.
        for (CardColumn column : columns) {
            // the top card of the column can go to a foundation
            if (canPlaceOnFoundation(column.getTopCard())) {
                hints.add(Hint.forColumn(column.getTopCard(), i));
            }

            // for the first visible card of the column, search if it can be placed on
            // another column
            if (!column.getVisibleCards().isEmpty()) {
                // Index 0 is the deepest visible card, so the hint is about moving the whole
                // visible run.
                Card fromCard = column.getVisibleCards().get(0);

                // A column never hints a move onto itself, and only the first accepting target
                // gives a hint.
                for (int j = 0; j < 7; j++) {
                    if (j != i) {
                        if (canPlaceOnColumn(fromCard, j)) {
                            hints.add(Hint.forColumn(fromCard, i));
                            break;
                        }
                    }
                }
            }

            // increment column index for subsequent columns hints
            i++;
        }

        // The advice penalty of 100 and the counter apply only when at least one hint was found.
        if (!hints.isEmpty()) {
            addScore(-100);
            incrementAdvices();
        }

        return hints;
    }

    /**
     * Increment advices.
     */
    protected final void incrementAdvices() {
        numAdvices++;
    }

    /**
     * Mark the game unwinnable.
     */
    public final void fixUnwinnableDeal() {
        actualWinnable = false;
    }

    /**
     * Return true for a winnable game.
     * 
     * @return true, if successful
     */
    public final boolean isActuallyWinnable() {
        return actualWinnable;
    }

    /**
     * Write the context, converting each field of type LinkedList<Card> into an integer array.
     * 
     * @param stream the output stream to write
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The seven card lists are written after the default fields in a fixed order, and
        // readObject must read them in the same order. Foundations go as 3, 2, 1, 0, which is not
        // their field order.
        stream.defaultWriteObject();

        stream.writeObject(CardConverter.toIdArray(foundationSuit3));
        stream.writeObject(CardConverter.toIdArray(foundationSuit2));
        stream.writeObject(CardConverter.toIdArray(foundationSuit1));
        stream.writeObject(CardConverter.toIdArray(foundationSuit0));

        stream.writeObject(CardConverter.toIdArray(stock));
        stream.writeObject(CardConverter.toIdArray(waste));
        stream.writeObject(CardConverter.toIdArray(visibleWaste));
    }

    /**
     * Read the context, converting the integer arrays back into card lists.
     * 
     * @param stream the input stream to read
     * @throws ClassNotFoundException the class not found exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException,
            IOException {
        // The read order must match writeObject exactly, because each array is assigned purely by
        // position.
        stream.defaultReadObject();

        foundationSuit3 = CardConverter.toCardList((int[]) stream.readObject());
        foundationSuit2 = CardConverter.toCardList((int[]) stream.readObject());
        foundationSuit1 = CardConverter.toCardList((int[]) stream.readObject());
        foundationSuit0 = CardConverter.toCardList((int[]) stream.readObject());

        stock = CardConverter.toCardList((int[]) stream.readObject());
        waste = CardConverter.toCardList((int[]) stream.readObject());
        visibleWaste = CardConverter.toCardList((int[]) stream.readObject());
    }

    /**
     * Append game outcome.
     * 
     * @param sb the builder to append to
     */
    public final void appendTo(StringBuilder sb) {
        // The accumulated log comes first and the score summary follows.
        sb.append(log);

        sb.append("\n\nScore : \n");
        sb.append("\nRaw Score : ");
        sb.append(score);
        sb.append("\nTimeMalus : ");
        sb.append(timeMalus);
        sb.append("\nDuration (s) : ");
        sb.append(gameDuration / 1000);
        sb.append("\nNumUndos : ");
        sb.append(numUndos);
        sb.append("\nNumAdvices : ");
        sb.append(numAdvices);
        sb.append("\nNumRetries : ");
        sb.append(numRetries);
        sb.append("\nNumPackFinished : ");
        sb.append(numCardPackFinish);
        sb.append("\nNumMoves : ");
        sb.append(numMoves);
        sb.append("\nTime Bonus : ");
        sb.append(timePointsBonus);
        sb.append("\nTotal : ");
        sb.append(getTotalScore());
        sb.append("\nStars : ");
        sb.append(getStars());
    }

    /**
     * Gets the foundation score.
     * 
     * @param suit the suit
     * @return the foundation score
     */
    protected int getFoundationScore(int suit) {
        // The suit is ignored here. Subclasses may give per-suit values.
        return 60;
    }

    /**
     * Compute the amount of bonus received by the player when the game was given up.
     * 
     * @return the int
     */
    protected int computeGiveupBonus() {
        // there is no give up bonus by default
        return 0;
    }

    /**
     * Gets the number of columns.
     * 
     * @return the num columns
     */
    protected int getNumColumns() {
        // A fixed count of 7 columns, which also sizes the layout built in initialize().
        return 7;
    }

    /**
     * Gets the four star score.
     * 
     * @return the four star score
     */
    protected int getFourStarScore() {
        return 12200;
    }

    /**
     * Gets the three star score.
     * 
     * @return the three star score
     */
    protected int getThreeStarScore() {
        return 11700;
    }

    /**
     * Gets the two star score.
     * 
     * @return the two star score
     */
    protected int getTwoStarScore() {
        return 9000;
    }

    /**
     * Gets the undo penalty.
     * 
     * @return the undo penalty
     */
    protected int getUndoPenalty() {
        return -25;
    }

    /**
     * Gets the one star score.
     * 
     * @return the one star score
     */
    protected int getOneStarScore() {
        return 7500;
    }
}
