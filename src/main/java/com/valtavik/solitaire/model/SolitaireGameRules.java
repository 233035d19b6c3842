package com.valtavik.solitaire.model;

import java.io.Serializable;

/**
 * This class stores all the rules and settings for a solitaire game.
 * 
 */
public class SolitaireGameRules implements Serializable {

    /** Serial version unique ID. */
    private static final long serialVersionUID = -5356520320067454034L;

    /** The number of open cards in the stock. */
    private int numOpenCards = 1;

    /** True to automatically play any card to the foundation. */
    private boolean autoPlayCardToFinalSlot = true;

    /** True to automatically open any new card revealed in a column. */
    private boolean autoOpenColumnCard = true;

    /** True to alternate the colors of the cards in column. */
    private boolean alternateColumnColors = true;

    /** True to set the requirement a King when building a column. */
    private boolean startWithAKing = true;

    /**
     * Limit the maximum number of card pack finished. When it is set to 0, no limit is applied. The
     * default value is set to the maximum value of an integer.
     */
    private int maxPackFinished = Integer.MAX_VALUE;

    /** True for winnable games. */
    private boolean winnable;

    /** The pointMode to apply to the game. */
    private int pointMode;

    /** The number of undos allowed, -1 by default. */
    private int numUndos = -1;

    /** The number of allowed retries, -1 by default. */
    private int numAllowedRetries = -1;

    // SPIDER ONLY

    /** The number of suits used for spider. Set to one by default. */
    private int spiderNumSuits = 1;

    /** Allow a dealing when every column hasn't at least one card. */
    private boolean spiderAllowToDealOnEmpty;

    /** The number of free cells. */
    private int numFreeCells = 4;

    // CANFIELD ONLY

    /** True to hide the stock until the end. */
    private boolean canfieldHideStock = true;

    // GAPS ONLY

    /** The maximum number of shuffles. */
    private int gapsMaxShuffle = 3;

    /** True for auto placing twos. */
    private boolean gapsAutoPlaceTwos = false;

    /** True to hide information about non playable cards (pyramid mode). */
    private boolean hidePyramidBlockedCards;

    /** The number of pyramid starting cards visible directly. */
    private int numPyramidOpen;

    /** The internal variable holding the game type. */
    private int gameType;

    /**
     * Instantiates a new solitaire game rules.
     * 
     * @param gameType the game type
     */
    public SolitaireGameRules(int gameType) {
        super();
        // The point mode always starts at 0. This class has no setter for it.
        this.gameType = gameType;
        this.pointMode = 0;
    }

    /**
     * Checks if the game type is a Klondike type.
     * 
     * @return true, if the game type is a Klondike type
     */
    public final boolean isKlondike() {
        return isKlondike(gameType);
    }

    /**
     * Checks if the game type is a Canfield type.
     * 
     * @return true, if the game type is a Canfield type
     */
    public final boolean isCanfield() {
        return isCanfield(gameType);
    }

    /**
     * Checks if the game type is a Spider type.
     * 
     * @return true, if the game type is a Spider type
     */
    public final boolean isSpider() {
        return isSpider(gameType);
    }

    /**
     * Checks if the game type is a FreeCell type.
     * 
     * @return true, if the game type is a FreeCell type
     */
    public final boolean isFreeCell() {
        return isFreeCell(gameType);
    }

    /**
     * Checks if the game type is a Pyramid type.
     * 
     * @return true, if the game type is a Pyramid type
     */
    public final boolean isPyramid() {
        return isPyramid(gameType);
    }

    /**
     * Checks if the game type is a TriPeaks type.
     * 
     * @return true, if the game type is a TriPeaks type
     */
    public final boolean isTriPeaks() {
        return isTriPeaks(gameType);
    }

    /**
     * Checks if the game type is a Kings type.
     * 
     * @return true, if the game type is a Kings type
     */
    public final boolean isKings() {
        return isKings(gameType);
    }

    /**
     * Checks if the game type is a Gaps type.
     * 
     * @return true, if the game type is a Gaps type
     */
    public final boolean isGaps() {
        return isGaps(gameType);
    }

    /**
     * Returns the game type.
     * 
     * @return the game type
     */
    public final int getGameType() {
        return gameType;
    }

    /**
     * Returns the point mode.
     * 
     * @return the point mode
     */
    public final int getPointMode() {
        return pointMode;
    }

    /**
     * Sets the num open cards.
     * 
     * @param numOpenCards the numOpenCards to set
     */
    public final void setNumOpenCards(int numOpenCards) {
        this.numOpenCards = numOpenCards;
    }

    /**
     * Gets the num open cards.
     * 
     * @return the numOpenCards
     */
    public final int getNumOpenCards() {
        return numOpenCards;
    }

    /**
     * Sets the automatic opening of column cards.
     * 
     * @param autoPlay true to open revealed column cards automatically
     */
    public final void setAutoOpenColumnCard(boolean autoPlay) {
        this.autoOpenColumnCard = autoPlay;
    }

    /**
     * Gets the automatic opening of column cards.
     * 
     * @return the autoOpenColumnCard
     */
    public final boolean isAutoOpenColumnCard() {
        return autoOpenColumnCard;
    }

    /**
     * Checks if is automatically play card to final slot.
     * 
     * @return true, if is automatically play card to final slot
     */
    public final boolean isAutoPlayCardToFinalSlot() {
        // This class has no setter for it, so it keeps its initial value of true.
        return autoPlayCardToFinalSlot;
    }

    /**
     * Sets the alternate column colors.
     * 
     * @param alternateColumnColors the alternateColumnColors to set
     */
    public final void setAlternateColumnColors(boolean alternateColumnColors) {
        this.alternateColumnColors = alternateColumnColors;
    }

    /**
     * Gets the alternate column colors.
     * 
     * @return the alternateColumnColors
     */
    public final boolean isAlternateColumnColors() {
        return alternateColumnColors;
    }

    /**
     * Sets the start with a king.
     * 
     * @param startWithAKing the startWithAKing to set
     */
    public final void setStartWithAKing(boolean startWithAKing) {
        this.startWithAKing = startWithAKing;
    }

    /**
     * Gets the start with a king.
     * 
     * @return the startWithAKing
     */
    public final boolean isStartWithAKing() {
        return startWithAKing;
    }

    /**
     * Sets the winnable.
     * 
     * @param winnable the winnable state
     */
    public final void setWinnable(boolean winnable) {
        this.winnable = winnable;
    }

    /**
     * Return the maximum number of card pack finished, or return 0 for no limit.
     * 
     * @return the maxPackFinished card packs
     */
    public final int getMaxPackFinished() {
        // 0 means no limit. The default of Integer.MAX_VALUE is in practice never reached, but
        // getRemainingPacks then still reports a count instead of -1.
        return maxPackFinished;
    }

    /**
     * Sets the maximum number of card pack finished, or 0 for no limit.
     * 
     * @param maxPackFinished the maxPackFinished to set
     */
    public final void setMaxPackFinished(int maxPackFinished) {
        this.maxPackFinished = maxPackFinished;
    }

    /**
     * Returns the winnable state.
     * 
     * @return true if the game is winnable
     */
    public final boolean isWinnable() {
        return winnable;
    }

    /**
     * Set the number of spider suits.
     * 
     * @param spiderNumSuits the spiderNumSuits to set
     */
    public final void setSpiderNumSuits(int spiderNumSuits) {
        this.spiderNumSuits = spiderNumSuits;
    }

    /**
     * Gets the spider num suits.
     * 
     * @return the spiderNumSuits
     */
    public final int getSpiderNumSuits() {
        return spiderNumSuits;
    }

    /**
     * Sets the spider allow to deal on empty.
     * 
     * @param spiderAllowToDealOnEmpty the spiderAllowToDealOnEmpty to set
     */
    public final void setSpiderAllowToDealOnEmpty(boolean spiderAllowToDealOnEmpty) {
        this.spiderAllowToDealOnEmpty = spiderAllowToDealOnEmpty;
    }

    /**
     * Gets the spider allow to deal on empty.
     * 
     * @return the spiderAllowToDealOnEmpty
     */
    public final boolean isSpiderAllowToDealOnEmpty() {
        return spiderAllowToDealOnEmpty;
    }

    /**
     * @return the numFreecells
     */
    public final int getNumFreeCells() {
        return numFreeCells;
    }

    /**
     * @param numFreecells the numFreecells to set
     */
    public final void setNumFreeCells(int numFreecells) {
        this.numFreeCells = numFreecells;
    }

    /**
     * Sets the number of undos allowed.
     * 
     * @param numUndos the number of undos to set
     */
    public final void setNumUndos(int numUndos) {
        this.numUndos = numUndos;
    }

    /**
     * @return the number of undos
     */
    public final int getNumUndos() {
        return numUndos;
    }

    /**
     * Sets the number of allowed retries to pass a game.
     * 
     * @param numRetries the numRetries to set
     */
    public final void setNumAllowedRetries(int numRetries) {
        this.numAllowedRetries = numRetries;
    }

    /**
     * Concede retries for this game.
     */
    public final void addAllowedRetries() {
        // A value of -1 means no retry limit and is left unchanged. Otherwise each call grants 2
        // more, for example 1 becomes 3.
        if (numAllowedRetries >= 0) {
            // stays at -1 when not set
            this.numAllowedRetries += 2;
        }
    }

    /**
     * @return the numAllowedRetries
     */
    public final int getNumAllowedRetries() {
        return numAllowedRetries;
    }

    /**
     * Hide pyramid blocked cards.
     * 
     * @return true, if successful
     */
    public final boolean isHidePyramidBlockedCards() {
        return hidePyramidBlockedCards;
    }

    /**
     * Set the hidePyramidBlockedCards.
     * 
     * @param hidePyramidBlockedCards the hidePyramidBlockedCards to set
     */
    public final void setHidePyramidBlockedCards(boolean hidePyramidBlockedCards) {
        this.hidePyramidBlockedCards = hidePyramidBlockedCards;
    }

    /**
     * Sets the number of cards initially open in the pyramid.
     * 
     * @param numPyramidOpen the numPyramidOpen to set
     */
    public final void setNumPyramidOpen(int numPyramidOpen) {
        this.numPyramidOpen = numPyramidOpen;
    }

    /**
     * Gets the num pyramid open.
     * 
     * @return the numPyramidOpen
     */
    public final int getNumPyramidOpen() {
        return numPyramidOpen;
    }

    /**
     * @return the canfieldHideStock
     */
    public final boolean isReserveHidden() {
        return canfieldHideStock;
    }

    /**
     * @param canfieldHideStock the canfieldHideStock to set
     */
    public final void setCanfieldHideStock(boolean canfieldHideStock) {
        this.canfieldHideStock = canfieldHideStock;
    }

    /**
     * Gets the gaps maximum shuffle.
     * 
     * @return the gapsMaxShuffle
     */
    public final int getGapsMaxShuffle() {
        return gapsMaxShuffle;
    }

    /**
     * Checks if is gaps auto place twos on foundation.
     * 
     * @return the gapsAutoPlaceTwos
     */
    public final boolean isGapsAutoPlaceTwos() {
        return gapsAutoPlaceTwos;
    }

    /**
     * Sets the gaps auto place twos.
     * 
     * @param gapsAutoPlaceTwos the gapsAutoPlaceTwos to set
     */
    public final void setGapsAutoPlaceTwos(boolean gapsAutoPlaceTwos) {
        this.gapsAutoPlaceTwos = gapsAutoPlaceTwos;
    }

    /**
     * Checks if the game type is a Klondike type.
     * 
     * @param type the type
     * @return true, if the game type is a Klondike type
     */
    public static boolean isKlondike(int type) {
        // Every type up to 1 is a Klondike type, including negative values.
        return type <= 1;
    }

    /**
     * Checks if the game type is a Canfield type.
     * 
     * @param type the type
     * @return true, if the game type is a Canfield type
     */
    public static boolean isCanfield(int type) {
        return type == 10
                || type == 11;
    }

    /**
     * Checks if the game type is a Spider type.
     * 
     * @param type the type
     * @return true, if the game type is a Spider type
     */
    public static boolean isSpider(int type) {
        // Spider covers 2..4 and FreeCell covers 5..7. The other games take the pairs 8-9,
        // 10-11, 12-13, 14-15 and 16-17, so a type above 17 belongs to no game.
        return type > 1
                && type <= 4;
    }

    /**
     * Checks if the game type is a FreeCell type.
     * 
     * @param type the type
     * @return true, if the game type is a FreeCell type
     */
    public static boolean isFreeCell(int type) {
        return type >= 5
                && type <= 7;
    }

    /**
     * Checks if the game type is a Pyramid type.
     * 
     * @param type the type
     * @return true, if the game type is a Pyramid type
     */
    public static boolean isPyramid(int type) {
        return type == 8
                || type == 9;
    }

    /**
     * Checks if the game type is a TriPeaks type.
     * 
     * @param type the type
     * @return true, if the game type is a TriPeaks type
     */
    public static boolean isTriPeaks(int type) {
        return type == 12
                || type == 13;
    }

    /**
     * Checks if the game type is a Kings type.
     * 
     * @param type the type
     * @return true, if the game type is a Kings type
     */
    public static boolean isKings(int type) {
        return type == 14
                || type == 15;
    }

    /**
     * Checks if the game type is a Gaps type.
     * 
     * @param type the type
     * @return true, if the game type is a Gaps type
     */
    public static boolean isGaps(int type) {
        return type == 16
                || type == 17;
    }
}
