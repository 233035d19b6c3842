/*
 * Adds the four free-cell cards of a FreeCell game to the shared saved state, so
 * FreeCellGameContext.restoreSavedContext can put them back. The slots hold the same Card
 * references the live game had when the snapshot was taken. They are transient and are serialised
 * as four card ids after the default fields, one per slot in order.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FreeCellSavedContext extends SolitaireSavedContext {

	protected transient Card freeCell0;
	protected transient Card freeCell1;
	protected transient Card freeCell2;
	protected transient Card freeCell3;
	
	
	public FreeCellSavedContext(FreeCellGameContext gameContext, long gameDuration, boolean isFinished) {
		super(gameContext, gameDuration, isFinished);
		
		this.freeCell0 = gameContext.freeCell0;
		this.freeCell1 = gameContext.freeCell1;
		this.freeCell2 = gameContext.freeCell2;
		this.freeCell3 = gameContext.freeCell3;
	}
	
	//
	// SERIALIZATION METHODS
	// ---------------------
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Every slot is written, including empty ones, so positions stay aligned. Write and read
		// must keep the same slot order and count, matching FreeCellGameContext's own
		// serialisation.
		out.defaultWriteObject();
		out.writeObject(CardConverter.toCardId(freeCell0));
		out.writeObject(CardConverter.toCardId(freeCell1));
		out.writeObject(CardConverter.toCardId(freeCell2));
		out.writeObject(CardConverter.toCardId(freeCell3));
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		freeCell0 = CardConverter.toCard((Integer) in.readObject());
		freeCell1 = CardConverter.toCard((Integer) in.readObject());
		freeCell2 = CardConverter.toCard((Integer) in.readObject());
		freeCell3 = CardConverter.toCard((Integer) in.readObject());
	}
	
}
