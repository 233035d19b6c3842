/*
 * Read-only view of a game result: score, moves, win, time.
 */
package com.valtavik.solitaire.social.score;

public interface ScoreTag {
    public abstract long getScore();

    public abstract long getMoves();

    public abstract boolean isWon();

    public abstract long getTime();
}
