/*
 * Builds a localized card label: the rank becomes a word for ace, jack, queen and king or stays as
 * digits otherwise, and that text is passed as the format argument to one of four suit strings
 * chosen by the suit number.
 */
package com.valtavik.solitaire.util;

import android.app.Activity;

import com.valtavik.library.common.R;
import com.valtavik.solitaire.model.Card;

public final class CardNames {
    
    public static String getCardName(Activity act, Card card) {
        
        String num;
        switch(card.getFigure().getValue()) {
            case 1:
                num = act.getString(R.string.ace);
                break;
            case 11:
                num = act.getString(R.string.jack);
                break;
            case 12:
                num = act.getString(R.string.queen);
                break;
            case 13:
                num = act.getString(R.string.king);
                break;
            default:
                // Ranks 2 to 10 land here and are shown as digits, so a figure value of 7 yields
                // "7".
                num = "" + card.getFigure().getValue();
        }
        
        String name;
        switch (card.getSuit()) {
            case 0:
                name = act.getString(R.string.ofSquare, num);
                break;
            case 1:
                name = act.getString(R.string.ofClover, num);
                break;
            case 2:
                name = act.getString(R.string.ofHeart, num);
                break;
            case 3:
                name = act.getString(R.string.ofSpade, num);
                break;
            default:
                // A suit outside 0 to 3 produces an empty label rather than an exception.
                name = "";
        }    
        
        return name;
    }
    
}
