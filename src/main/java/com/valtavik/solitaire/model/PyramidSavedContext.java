/*
 * Snapshot of a pyramid game for saving: the constructor copies the grid array and the three pack
 * lists, so later moves in the live game leave it as it was. The packs are transient and travel
 * through writeObject and readObject as card id arrays after the default fields.
 */
package com.valtavik.solitaire.model;

import com.valtavik.solitaire.util.CardConverter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

public class PyramidSavedContext extends SolitaireSavedContext {

	public int[] grid;

	public transient LinkedList<Card> pack1;

	public transient LinkedList<Card> pack2;

	public transient LinkedList<Card> pack3;

	public PyramidSavedContext(PyramidGameContext gameContext, long gameDuration, boolean phoneOrientation) {

		super(gameContext, gameDuration, phoneOrientation);

		// The copies hold the same Card instances; only the lists are new.
		this.pack1 = new LinkedList<Card>(gameContext.pack1);
		this.pack2 = new LinkedList<Card>(gameContext.pack2);
		this.pack3 = new LinkedList<Card>(gameContext.pack3);

		grid = new int[gameContext.grid.length];

		System.arraycopy(gameContext.grid, 0, grid, 0, gameContext.grid.length);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject(CardConverter.toIdArray(pack1));
		oos.writeObject(CardConverter.toIdArray(pack2));
		oos.writeObject(CardConverter.toIdArray(pack3));
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		pack1 = CardConverter.toCardList((int[]) ois.readObject());
		pack2 = CardConverter.toCardList((int[]) ois.readObject());
		pack3 = CardConverter.toCardList((int[]) ois.readObject());
	}
}
