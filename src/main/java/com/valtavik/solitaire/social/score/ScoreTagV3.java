/*
 * Reads the V3__solved__score__moves__minutes layout. parse converts the minute count into
 * milliseconds before storing it, so getTime returns milliseconds while the tag holds whole
 * minutes.
 */
package com.valtavik.solitaire.social.score;

import android.util.Log;

public final class ScoreTagV3 implements ScoreTag {

    private long score;
    private long moves;
    private boolean won;
    private long time;

    private ScoreTagV3(long score, long moves, long time, boolean won) {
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
     * Null tags and tags without the V3 prefix give null. Otherwise an instance always comes back,
     * with -1 for any field that is missing or that follows the first value that fails to parse.
     */
    public static ScoreTag parse(String tag) {
        if (tag != null) {
            if (!tag.startsWith("V3")) {
                return null;
            }
            String[] params = tag.split(ScoreTags.PARAM_SEPARATOR);

            long score = -1;
            long time = -1;
            long moves = -1;
            boolean solved = false;
            try {
                solved = params.length > 1 && Integer.parseInt(params[1]) == 1;
                score = params.length > 2 ? Long.parseLong(params[2]) : -1;
                moves = params.length > 3 ? Long.parseLong(params[3]) : -1;
                // Minutes become milliseconds here, so a tag value of 3 yields 180000.
                time = params.length > 4 ? Long.parseLong(params[4]) * 60000 : -1;
            } catch (Exception e) {
                Log.e("SolitaireScoreTagV3", "Cannot get data", e);
            }
            return new ScoreTagV3(score, moves, time, solved);
        }
        return null;
    }

}
