package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * A saved context for a game context
 * 
 */
public class KingSolitaireSavedContext extends SolitaireSavedContext {

	/**
	 * Transient; stored as card id arrays by writeObject.
	 */
	protected transient LinkedList<Card> spadeFoundation;
	protected transient LinkedList<Card> heartFoundation;
	protected transient  LinkedList<Card> clubFoundation;
	protected transient  LinkedList<Card> diamondFoundation;

    /**
     * Construct a context based on the given game context
     * 
     * @param pGameContext
     *            The game context
     * @param pDate
     *            The time stamp of the save
     * @param pAdvancedMode
     *            should be true if advanced mode was enabled
     */
    public KingSolitaireSavedContext(KingSolitaireGameContext pGameContext, long pDate, boolean pAdvancedMode) {
        super(pGameContext, pDate, pAdvancedMode);
        // Each foundation is copied into a new list, so later moves in the game leave this
        // snapshot unchanged.
        spadeFoundation = new LinkedList<Card>(pGameContext.spadeFoundation);
        heartFoundation = new LinkedList<Card>(pGameContext.heartFoundation);
        clubFoundation = new LinkedList<Card>(pGameContext.clubFoundation);
        diamondFoundation = new LinkedList<Card>(pGameContext.diamondFoundation);
    }
    
    /**
     * Serialization of the object
     * 
     * @serialData Default serializable fields followed by the foundations as card id arrays.
     * @param out
     *            The outpustream
     * @throws IOException
     *             For I/O errors
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Written after the default fields in the order spade, heart, diamond, club; readObject
        // must read them in the same order.
        out.defaultWriteObject();
        out.writeObject(CardConverter.toIdArray(spadeFoundation));
        out.writeObject(CardConverter.toIdArray(heartFoundation));
        out.writeObject(CardConverter.toIdArray(diamondFoundation));
        out.writeObject(CardConverter.toIdArray(clubFoundation));
    }
    
    /**
     * Deserialization of the object
     * 
     * @param pIn
     *            The input stream
     * @throws IOException
     *             For I/O errors
     * @throws ClassNotFoundException
     *             If a class cannot be deserialized
     */
    private void readObject(ObjectInputStream pIn) throws ClassNotFoundException, IOException {
        // The arrays are read back in the order they were written to rebuild the transient lists.
        pIn.defaultReadObject();
        spadeFoundation = CardConverter.toCardList((int[]) pIn.readObject());
        heartFoundation = CardConverter.toCardList((int[]) pIn.readObject());
        diamondFoundation = CardConverter.toCardList((int[]) pIn.readObject());
        clubFoundation = CardConverter.toCardList((int[]) pIn.readObject());
    }


}
