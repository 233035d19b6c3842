/*
 * Reads the oldest score-tag layout, solved---score---time---moves, which ScoreTags.parse falls
 * back to for any tag without a V2 to V5 prefix. parse splits the string, fills locals in field
 * order and hands them to the private constructor, and the values are then exposed only through
 * the getters.
 */
package com.valtavik.solitaire.social.score;

import android.util.Log;

public final class ScoreTagV1 implements ScoreTag {

    private long score;
    private long moves;
    private boolean won;
    private long time;

    private ScoreTagV1(long score, long moves, long time, boolean won) {
        super();
        this.score = score;
        this.moves = moves;
        this.won = won;
        this.time = time;
    }

    @Override
    public final long getScore() {
        return score;
    }

    @Override
    public final long getMoves() {
        return moves;
    }

    @Override
    public final boolean isWon() {
        // The parsed flag is not reported for this tag version
        return false;
    }

    @Override
    public final long getTime() {
        return time;
    }

    /**
     * Returns null only for a null tag. Fields are parsed in order and parsing stops at the first
     * bad one: "1---abc---5" gives won true but score, time and moves -1, and an empty string
     * fails on params[0] and keeps every default. Time is kept as written, not converted from
     * minutes.
     */
    public static ScoreTag parse(String tag) {
        if (tag != null) {
            String[] params = tag.split("---");

            long score = -1;
            long time = -1;
            long moves = -1;
            boolean won = false;
            try {
                won = (Integer.parseInt(params[0]) == 1);
                score = params.length > 1 ? Long.parseLong(params[1]) : -1;
                time = params.length > 2 ? Long.parseLong(params[2]) : -1;
                moves = params.length > 3 ? Long.parseLong(params[3]) : -1;
            } catch (Exception e) {
                Log.e("SolitaireScoreTag", "Cannot get data", e);
            }
            return new ScoreTagV1(score, moves, time, won);
        }
        return null;
    }

}
