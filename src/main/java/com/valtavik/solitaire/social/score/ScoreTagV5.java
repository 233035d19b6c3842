/*
 * Reads and writes the V5 layout, the only version that can also be encoded. ScoreTags.encode
 * builds an instance through the protected constructor and calls toTagString, and ScoreTags.parse
 * routes V5 tags back here. The layout adds a level and a player name after the V4 fields, and
 * time round-trips through whole minutes.
 */
package com.valtavik.solitaire.social.score;

import android.util.Log;

public final class ScoreTagV5 implements ScoreTag {

    private boolean assisted;
    private long score;
    private long moves;
    private long time;
    private boolean won;

    private int level;
    private String playerName;

    protected ScoreTagV5(long score, long moves, long time, boolean assisted, int level, String playerName, boolean won) {
        super();
        this.score = score;
        this.moves = moves;
        this.assisted = assisted;
        this.time = time;
        this.won = won;
        this.level = level;
        this.playerName = playerName;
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
     * Writes V5__hinted__solved__score__moves__minutes__level__name, with 1/0 flags and "world"
     * for a null name. time / 60000 truncates, so 150000 ms is written as 2 and parses back as
     * 120000.
     */
    public final String toTagString() {
        StringBuilder tag = new StringBuilder(30);
        tag.append("V5").append(ScoreTags.PARAM_SEPARATOR).append(assisted ? "1" : "0") // hinted
                .append(ScoreTags.PARAM_SEPARATOR).append(won ? "1" : "0") // solved
                .append(ScoreTags.PARAM_SEPARATOR).append(score).append(ScoreTags.PARAM_SEPARATOR).append(moves)
                .append(ScoreTags.PARAM_SEPARATOR).append(time / 60000) // minute
                .append(ScoreTags.PARAM_SEPARATOR).append(level) // level
                .append(ScoreTags.PARAM_SEPARATOR).append(playerName != null ? playerName : "world"); // playername

        return tag.toString();
    }

    public static ScoreTag parse(String tag) {
        if (tag != null) {
            if (!tag.startsWith("V5")) {
                return null;
            }

            // The separator is split on literally, so a player name that itself contains "__"
            // comes back cut at its first occurrence.
            String[] params = tag.split(ScoreTags.PARAM_SEPARATOR);

            long score = -1;
            long time = -1;
            long moves = -1;
            int level = 0;
            String playerName = "world";
            boolean won = false;
            boolean hinted = false;
            try {
                hinted = (params.length > 1 && Integer.parseInt(params[1]) == 1) ? true : false;
                won = params.length > 2 && Integer.parseInt(params[2]) == 1;
                moves = params.length > 3 ? Long.parseLong(params[3]) : -1;
                score = params.length > 4 ? Long.parseLong(params[4]) : -1;
                time = params.length > 5 ? Long.parseLong(params[5]) * 60000 : -1;
                level = params.length > 6 ? Integer.parseInt(params[6]) : 0;
                playerName = params.length > 7 ? params[7] : "world";
            } catch (Exception e) {
                Log.e("SolScoreTagV5", "Cannot get data", e);
            }
            // Position 3 is read into moves and position 4 into score, and the two are passed in
            // swapped order. As a result the score field comes from position 3 and moves from
            // position 4, which matches what toTagString writes.
            return new ScoreTagV5(moves, score, time, hinted, level, playerName, won);
        }
        return null;
    }

}
