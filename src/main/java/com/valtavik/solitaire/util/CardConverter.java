/*
 * Converts between Card objects and their integer codes, singly and as arrays or lists, with ids
 * turned back into cards through SolitaireCardPackage.
 */
package com.valtavik.solitaire.util;

import com.valtavik.solitaire.model.Card;
import com.valtavik.solitaire.model.SolitaireCardPackage;

import java.util.LinkedList;
import java.util.List;

public final class CardConverter {

	public static int[] toIdArray(final List<Card> pColumn) {

		if (pColumn == null) {
			return new int[0];
		}

		final int[] res = new int[pColumn.size()];
		for (int i = 0; i < pColumn.size(); i++) {
			res[i] = pColumn.get(i).getCode();
		}
		return res;
	}

	/**
	 * Ids that SolitaireCardPackage does not resolve are skipped, so the list can be shorter than
	 * the array.
	 */
	public static LinkedList<Card> toCardList(final int[] pIds) {
		final LinkedList<Card> strip = new LinkedList<Card>();

		if (pIds == null) {
			return strip;
		}

		for (final int id : pIds) {
			final Card card = SolitaireCardPackage.getCardById(id);
			if (card != null) {
				strip.add(card);
			}
		}
		return strip;
	}

	public static Integer toCardId(final Card toConvert) {
		if (toConvert == null) {
			return null;
		}
		return toConvert.getCode();
	}

	public static Card toCard(final Integer toConvert) {
		// Zero is treated like null and gives no card, without a lookup.
		if (toConvert == null || toConvert == 0) {
			return null;
		}
		return SolitaireCardPackage.getCardById(toConvert);
	}
}
