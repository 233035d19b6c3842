/*
 * Captures Spider-only state on top of the base snapshot: the remaining deal count and a separate
 * copy of finalSlot. Because the list is copied, removing runs later in the live game does not
 * change this snapshot.
 */
package com.valtavik.solitaire.model;

import java.util.LinkedList;
import java.util.List;

public class SpiderSolitaireSavedContext extends SolitaireSavedContext {

    protected int numDealsLeft;

    protected List<Integer> finalSlot;

    public SpiderSolitaireSavedContext(final SpiderSolitaireGameContext gameContext, final long previousSeconds, final boolean fastMovesSet) {
        super(gameContext, previousSeconds, fastMovesSet);

        this.numDealsLeft = gameContext.numDealsLeft;
        this.finalSlot = new LinkedList<Integer>(gameContext.finalSlot);

    }
}
