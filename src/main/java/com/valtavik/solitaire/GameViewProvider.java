/*
 * Gives access to the game screen of whatever object implements it.
 */
package com.valtavik.solitaire;

import com.valtavik.solitaire.view.GameScreen;

public interface GameViewProvider {
    GameScreen getGameView();
}
