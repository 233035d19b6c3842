package com.valtavik.solitaire.social.score;

public final class ScoreTags {
    /**
     * V2 to V5 use this to build and to split tags. String.split treats it as a regex, so it must
     * not contain regex metacharacters.
     */
    protected static final String PARAM_SEPARATOR = "__";

    /**
     * Always writes the newest format, V5. Time is given in milliseconds and stored as whole
     * minutes.
     */
    public static String encode(long score, long moves, long time, boolean interruptedGame, int level, String playerName,
            boolean solved) {
        return new ScoreTagV5(score, moves, time, interruptedGame, level, playerName, solved).toTagString();
    }

    /**
     * Parse and tag and return the corresponding ScoreTag's implementation
     * 
     * @see ScoreTagV1, ScoreTagV2 ...
     * @param tag version V5 is : <b>V5__hintsUsed__solved__score__moves__time
     *        (minutes)__level__playername</b><br>
     *        version V4 is : <b>V4__hintsUsed__solved__score__moves__time
     *        (minutes)</b><br>
     *        version V3 is : <b>V3__solved__score__moves__time (minutes)</b><br>
     *        version V2 is : <b>V2__solved__score__moves</b><br>
     *        version V1 is : <b>solved---score---time---moves</b>
     */
    public static ScoreTag parse(String tag) {
        if (tag == null) {
            return null;
        }

        if (tag.startsWith("V5")) {
            return ScoreTagV5.parse(tag);
        }

        if (tag.startsWith("V4")) {
            return ScoreTagV4.parse(tag);
        }

        if (tag.startsWith("V3")) {
            return ScoreTagV3.parse(tag);
        }

        if (tag.startsWith("V2")) {
            return ScoreTagV2.parse(tag);
        }

        // Fallback for any tag without a known prefix, including unknown versions. Those fail to
        // parse and come back with default values.
        return ScoreTagV1.parse(tag);
    }

}
