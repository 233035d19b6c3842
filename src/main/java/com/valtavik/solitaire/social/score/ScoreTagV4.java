/*
 * Reads the V4 layout, which puts a hints flag ahead of solved:
 * V4__hinted__solved__score__moves__minutes. Unlike the older versions, isWon reports the parsed
 * solved flag.
 */
package com.valtavik.solitaire.social.score;

import android.util.Log;

public final class ScoreTagV4 implements ScoreTag {

    private boolean hinted;
    private long score;
    private long moves;
    private long time;
    private boolean won;

    private ScoreTagV4(long score, long moves, long time, boolean hinted, boolean won) {
        super();
        this.score = score;
        this.moves = moves;
        this.hinted = hinted;
        this.time = time;
        this.won = won;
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
        return won;
    }

    @Override
    public final long getTime() {
        return time;
    }

    /**
     * Each field is guarded by the array length, so a short tag keeps the defaults for its
     * trailing fields. A malformed value stops parsing there and leaves every later field at its
     * default. For example, "V4__0__1__500__80__2" gives hinted false, won true, score 500, moves
     * 80 and time 120000.
     */
    public static ScoreTag parse(String tag) {
        if (tag != null) {
            if (!tag.startsWith("V4")) {
                return null;
            }
            String[] params = tag.split(ScoreTags.PARAM_SEPARATOR);

            long score = -1;
            long time = -1;
            long moves = -1;
            boolean won = false;
            boolean hinted = false;
            try {
                hinted = params.length > 1 ? (Integer.parseInt(params[1]) == 1) : false;
                won = params.length > 2 ? (Integer.parseInt(params[2]) == 1) : false;
                score = params.length > 3 ? Long.parseLong(params[3]) : -1;
                moves = params.length > 4 ? Long.parseLong(params[4]) : -1;
                // Stored in milliseconds, while the tag holds whole minutes.
                time = params.length > 5 ? Long.parseLong(params[5]) * 60000 : -1;
            } catch (Exception e) {
                Log.e("SolScoreTagV4", "Cannot get data", e);
            }
            return new ScoreTagV4(score, moves, time, hinted, won);
        }
        return null;
    }

}
