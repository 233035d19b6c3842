/*
 * Captures TriPeaks state on top of the base snapshot: a separate copy of the card-code grid and
 * both streak counters. Because the grid is copied, plays in the live game after the snapshot
 * leave it unchanged, and restoreSavedContext copies it back into a new array.
 */
package com.valtavik.solitaire.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TriPeaksSavedContext extends SolitaireSavedContext {
    /**
     * Uses the game's slot layout: one card code per slot, with 0 for a slot already played.
     */
    public int[] grid1;

    public int currentSequence;

    public int bestSequence;

    public TriPeaksSavedContext(TriPeaksGameContext gameContext, long previousSeconds, boolean fastMovesSet) {
        super(gameContext, previousSeconds, fastMovesSet);
        this.grid1 = new int[gameContext.grid1.length];
        this.currentSequence = gameContext.currentSequence;
        this.bestSequence = gameContext.bestSequence;
        // Copies the values instead of keeping the game's array reference.
        System.arraycopy(gameContext.grid1, 0, this.grid1, 0, gameContext.grid1.length);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }

}
