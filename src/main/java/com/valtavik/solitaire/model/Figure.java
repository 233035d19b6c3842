/*
 * Holds a card rank as an integer type from 0 to 13, together with a point value. It renders that
 * rank either as an uppercase display label or as a lowercase word.
 */
package com.valtavik.solitaire.model;

import java.io.Serializable;

public class Figure implements Serializable {

	/**
	 * The serial version ID for this class.
	 */
	private static final long serialVersionUID = 2997540367049425776L;

	private int type;
	
	private int normalRank;
	private int normalPoints;

	/**
	 * Package-private, so only classes in the model package create figures. The rank reported by
	 * getValue is always the type itself.
	 */
	Figure(int figType, int figPoints) {
		this.type = figType;
		this.normalPoints = figPoints;

		this.normalRank = figType;
	}
	
	public final int getType() {
		return type;
	}
	
	public final int getValue() {
		return normalRank;
	}
	
	@Override
	public String toString() {
		StringBuilder sbr = new StringBuilder(6);

		// Ranks 2 to 9 are padded with a leading space to two characters, so they line up with
		// "10". A type outside 0 to 13 falls through and yields an empty string.
		switch (type) {
			
		case 0:
			sbr.append("JOKER"); return sbr.toString();
			
		case 1:
			sbr.append("AS"); return sbr.toString();
		
		case 2:
			sbr.append(" 2"); return sbr.toString();
			
		case 3:
			sbr.append(" 3"); return sbr.toString();
			
		case 4:
			sbr.append(" 4"); return sbr.toString();
			
		case 5:
			sbr.append(" 5"); return sbr.toString();
			
		case 6:
			sbr.append(" 6"); return sbr.toString();
			
		case 7:
			sbr.append(" 7"); return sbr.toString();
			
		case 8:
			sbr.append(" 8"); return sbr.toString();
			
		case 9:
			sbr.append(" 9"); return sbr.toString();
			
		case 10:
			sbr.append("10"); return sbr.toString();
		
		case 11:
			sbr.append("JACK"); return sbr.toString();
			
		case 12:
			sbr.append("QUEEN"); return sbr.toString();
			
		case 13:
			sbr.append("KING"); return sbr.toString();		
		}
		
		return sbr.toString();
	}
	
	
	public final String getName() {
		StringBuilder sbr = new StringBuilder(6);

		// Lowercase word form of each rank, matching toString case by case; an unknown type also
		// yields an empty string.
		switch (type) {
			
		case 0:
			sbr.append("joker"); break;
			
		case 1:
			sbr.append("as"); break;
		
		case 2:
			sbr.append("two"); break;
			
		case 3:
			sbr.append("three"); break;
			
		case 4:
			sbr.append("four"); break;
			
		case 5:
			sbr.append("five"); break; 
			
		case 6:
			sbr.append("six"); break;
			
		case 7:
			sbr.append("seven"); break;
			
		case 8:
			sbr.append("eight"); break;
			
		case 9:
			sbr.append("nine"); break;
			
		case 10:
			sbr.append("ten"); break; 
		
		case 11:
			sbr.append("jack"); break;
			
		case 12:
			sbr.append("queen"); break;
			
		case 13:
			sbr.append("king"); break;	
		}
			
		return sbr.toString();
	}
}
