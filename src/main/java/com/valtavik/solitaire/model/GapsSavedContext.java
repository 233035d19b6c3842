/*
 * Snapshot of a Gaps game: it copies the four rows and the count of shuffles left so that a later
 * restoreSavedContext can rebuild the board.
 */
package com.valtavik.solitaire.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GapsSavedContext extends SolitaireSavedContext {
    public int[] line1;
    public int[] line2;
    public int[] line3;
    public int[] line4;
    public int remainingShuffle;

    /**
     * Every row is copied, so moves made after saving do not change this snapshot; the context's
     * rows must already be dealt.
     */
    public GapsSavedContext(GapsGameContext context, long duration, boolean autoSave) {
        super(context, duration, autoSave);
        line1 = new int[context.line1.length];
        System.arraycopy(context.line1, 0, line1, 0, context.line1.length);
        line2 = new int[context.line2.length];
        System.arraycopy(context.line2, 0, line2, 0, context.line2.length);
        line3 = new int[context.line3.length];
        System.arraycopy(context.line3, 0, line3, 0, context.line3.length);
        line4 = new int[context.line4.length];
        System.arraycopy(context.line4, 0, line4, 0, context.line4.length);
        remainingShuffle = context.remainingShuffle;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
    }
}
