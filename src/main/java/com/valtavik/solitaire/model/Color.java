/*
 * Offers static helpers over integer suit values: a fixed suit order, a black/red test based on
 * suits 1 and 3, and a display symbol and lowercase name for each suit value.
 */
package com.valtavik.solitaire.model;

import java.io.Serializable;

/**
 * Suit values: 0 diamonds, 1 clubs, 2 hearts, 3 spades, 
 * 4 all trumps, 5 no trump, 6 and 7 jokers.
 */
public class Color implements Serializable {
		
	/**
	 * The serial version ID for this class.
 	 */
	private static final long serialVersionUID = 1381700087990410631L;

	private int color;
	
	/**
	 * A fresh array is built on each call, so callers may change it freely.
	 */
	public static int[] getColorOrder() {
		// diamonds, spades, hearts, clubs
		return new int[] {0, 3, 2, 1};	
	}
	
	public static boolean isDifferentColor(int suit1, int suit2) {
		return (Color.isBlack(suit1) != Color.isBlack(suit2));
	}

	public static boolean isBlack(int suit) {
		// Only suits 1 and 3 are black, so 0, 2 and 4 to 7 all count as one non-black colour;
		// isDifferentColor(2, 5) is false.
		return (suit == 3) || (suit == 1);
	}
	
	/**
	 * Values outside 0 to 7 give an empty string, whereas getSuitName gives "none".
	 */
	public static String getSuitSymbol(int suit) {
		switch (suit) {
			case 0:
				return "\u2666";				
			case 1:
				return "\u2663"; 
			case 2:
				return "\u2665";				
			case 3:
				return "\u2660";				
		
			case 4: 
				return "ALL";
			case 5: 
				return "NO";
			
			case 6:
				return "1";
				
			case 7:
				return "2";
				
			default:
				return "";
		}
	}
	
	public static String getSuitName(int suit) {
		switch (suit) {
			case 0:
				return "square";				
			case 1:
				return "clover";				
			case 2:
				return "heart";				
			case 3:
				return "spade";
			case 4: 
				return "all_trump";
			case 5: 
				return "no_trump";
				
			case 6:
				return "jok1";
				
			case 7:
				return "jok2";
				
			default:
				return "none";
		}
	}
	
}
