package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * The saved state of a solitaire game.
 */
public class SolitaireSavedContext implements Serializable {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -4105394332661482990L;

    /** The deep cloned card stacks, with hidden and visible cards. */
    protected LinkedList<CardColumn> columns = new LinkedList<CardColumn>();

    /** The foundation suit 3. */
    protected transient LinkedList<Card> foundationSuit3;

    /** The foundation suit 2. */
    protected transient LinkedList<Card> foundationSuit2;

    /** The foundation suit 0. */
    protected transient LinkedList<Card> foundationSuit0;

    /** The foundation suit 1. */
    protected transient LinkedList<Card> foundationSuit1;

    /** The stock. */
    protected transient LinkedList<Card> stock;

    /** The waste. */
    protected transient LinkedList<Card> waste;

    /** The visible waste cards. */
    protected transient LinkedList<Card> visibleWaste;

    /** The score. */
    protected int score;

    /** The number of moves. */
    protected int numMoves;

    /** The number pack finished. */
    protected int numPackFinished;

    /** The numRetry. */
    public int numRetry;

    /** The timestamp the state was saved. */
    public long ts;

    /** The time. */
    public long time;

    /** True if the game was won. */
    public boolean win;

    /** The game is finished. */
    public boolean finished;

    /**
     * Instantiates a new solitaire saved context.
     * 
     * @param source the source
     * @param ts the state timestamp
     * @param saved true to keep the game duration
     */
    public SolitaireSavedContext(SolitaireGameContext source, long ts, boolean saved) {
        // copy the columns so the model data is not shared
        for (CardColumn oldColumn : source.getColumns()) {
            // copyColumn can be overridden, so subclasses control how their column type is
            // duplicated.
            columns.add(source.copyColumn(oldColumn));
        }

        // New lists are built here so later moves in the game do not change the snapshot. The Card
        // objects themselves are shared with the game.
        foundationSuit3 = new LinkedList<Card>(source.foundationSuit3);
        foundationSuit2 = new LinkedList<Card>(source.foundationSuit2);
        foundationSuit0 = new LinkedList<Card>(source.foundationSuit0);
        foundationSuit1 = new LinkedList<Card>(source.foundationSuit1);
        stock = new LinkedList<Card>(source.stock);
        waste = new LinkedList<Card>(source.waste);
        visibleWaste = new LinkedList<Card>(source.visibleWaste);
        // Only the raw score is stored. Bonuses, malus, undo and advice counts are not part of a
        // snapshot.
        score = source.getRawScore();
        numMoves = source.getNumMoves();
        numPackFinished = source.getNumPacksFinished();

        this.ts = ts;
        this.finished = source.isFinished();
        this.win = source.isWon();
        this.numRetry = source.getNumRetries();

        // When saved is false, time stays 0, and loadState then keeps the running clock and move
        // count.
        if (saved) {
            // the time is only kept when requested, it restores the game clock
            // when the state is loaded
            this.time = source.getGameDuration();
        }
    }

    /**
     * Write the context, converting each field of type LinkedList<Card> into an integer array.
     * 
     * @param stream the output stream to write
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The seven lists follow the default fields in a fixed order, foundations 3, 2, 1, 0, and
        // readObject must read them back in that same order.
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
        // The reads must mirror writeObject one for one, because each array is assigned by
        // position only.
        stream.defaultReadObject();

        foundationSuit3 = CardConverter.toCardList((int[]) stream.readObject());
        foundationSuit2 = CardConverter.toCardList((int[]) stream.readObject());
        foundationSuit1 = CardConverter.toCardList((int[]) stream.readObject());
        foundationSuit0 = CardConverter.toCardList((int[]) stream.readObject());

        stock = CardConverter.toCardList((int[]) stream.readObject());
        waste = CardConverter.toCardList((int[]) stream.readObject());
        visibleWaste = CardConverter.toCardList((int[]) stream.readObject());
    }
}
