// Stand-in for Google Play services' LeaderboardVariant (Play Games): one time span of a
// leaderboard, with the signed-in player's standing in it. Minified names used by the callers:
// a = getTimeSpan, d = getPlayerRank, g = getDisplayPlayerRank, i = getRawPlayerScore (rank and
// raw score are -1, the display strings null, when the player has no score in the span).
// getDisplayPlayerScore and getPlayerScoreTag are there for the app's own LeaderboardScore made
// from a variant.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardVariant {

    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;

    private final int timeSpan;
    private final long playerRank;
    private final String displayPlayerRank;
    private final long rawPlayerScore;
    private final String displayPlayerScore;
    private final String playerScoreTag;

    public LeaderboardVariant(int timeSpan, long playerRank, String displayPlayerRank, long rawPlayerScore,
                              String displayPlayerScore, String playerScoreTag) {
        this.timeSpan = timeSpan;
        this.playerRank = playerRank;
        this.displayPlayerRank = displayPlayerRank;
        this.rawPlayerScore = rawPlayerScore;
        this.displayPlayerScore = displayPlayerScore;
        this.playerScoreTag = playerScoreTag;
    }

    /** getTimeSpan */
    public int a() {
        return timeSpan;
    }

    /** getPlayerRank */
    public long d() {
        return playerRank;
    }

    /** getDisplayPlayerRank */
    public String g() {
        return displayPlayerRank;
    }

    /** getRawPlayerScore */
    public long i() {
        return rawPlayerScore;
    }

    public String getDisplayPlayerScore() {
        return displayPlayerScore;
    }

    public String getPlayerScoreTag() {
        return playerScoreTag;
    }
}
