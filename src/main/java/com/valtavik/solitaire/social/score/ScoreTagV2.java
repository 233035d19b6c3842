/*
 * Reads the V2__solved__score__moves layout that ScoreTags.parse sends here for tags starting with
 * V2. This layout has no time, so getTime reports 0, and any field that is absent stays at -1.
 */
package com.valtavik.solitaire.social.score;

import android.util.Log;

public final class ScoreTagV2 implements ScoreTag {

    private long score;
    private long moves;
    private boolean won;

    private ScoreTagV2(long score, long moves, boolean won) {
        super();
        this.score = score;
        this.moves = moves;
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
        // The parsed flag is not reported for this tag version
        return false;
    }

    @Override
    public final long getTime() {
        return 0;
    }

    /**
     * The prefix check means a direct call with any other tag returns null. params[0] is the V2
     * marker itself, so parsing starts at index 1. For example, "V2__1__300" gives solved true,
     * score 300 and moves -1.
     */
    public static ScoreTag parse(String tag) {
        if (tag != null) {
            if (!tag.startsWith("V2")) {
                return null;
            }
            String[] params = tag.split(ScoreTags.PARAM_SEPARATOR);

            long score = -1;
            long moves = -1;
            boolean solved = false;
            try {
                solved = params.length > 1 && Integer.parseInt(params[1]) == 1;
                score = params.length > 2 ? Long.parseLong(params[2]) : -1;
                moves = params.length > 3 ? Long.parseLong(params[3]) : -1;
            } catch (Exception e) {
                Log.e("SolitaireScoreTagV2", "Cannot get data", e);
            }
            return new ScoreTagV2(score, moves, solved);
        }
        return null;
    }

}
