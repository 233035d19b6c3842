/*
 * Extends the shared saved state with the Canfield reserve and the foundation base rank, both
 * taken from a live game context. The reserve is copied into a new list, so later moves in the
 * game do not change the snapshot, though the Card objects themselves are shared. Because the
 * reserve is transient, it is written as a card-id array after the default fields and read back in
 * that same order.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

public class CanfieldSavedContext extends SolitaireSavedContext {

	protected transient LinkedList<Card> reserve;

	protected int finalSlotStartRank;
		
	public CanfieldSavedContext(CanFieldGameContext gameContext, long gameDuration, boolean isFinished) {
		super(gameContext, gameDuration, isFinished);

		this.reserve = new LinkedList<>(gameContext.reserve);
		this.finalSlotStartRank = gameContext.finalSlotStartRank;
	}
		
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(CardConverter.toIdArray(reserve));
	}
	
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		reserve = CardConverter.toCardList((int[]) in.readObject());
	}
	
}
