// Stand-in for Google Play services' LeaderboardsClient (Play Games): submits and loads scores of
// the leaderboards kept on this device (LeaderboardStore). Higher scores rank first; each player
// keeps their best score per time span (daily, weekly, all time). Loads need a signed-in player
// and complete at once. loadTopScores(id, timeSpan, maxResults) gives the best scores of the span;
// loadPlayerScores(id, maxResults) gives all-time scores around the signed-in player (the top ones
// when they have none).
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class LeaderboardsClient {

    private final LeaderboardStore store;
    private final Player player;

    LeaderboardsClient(Context context, Player player) {
        this.store = new LeaderboardStore(context);
        this.player = player;
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int maxResults) {
        return load(leaderboardId, timeSpan, maxResults, false);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerScores(String leaderboardId, int maxResults) {
        return load(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, maxResults, true);
    }

    /** Ignored when signed out. */
    public void submitScore(String leaderboardId, long score, String scoreTag) {
        if (player == null || leaderboardId == null || leaderboardId.isEmpty()) {
            return;
        }
        store.submit(leaderboardId, player, score, scoreTag, System.currentTimeMillis());
    }

    private Task<AnnotatedData<LeaderboardScores>> load(String leaderboardId, int timeSpan, int maxResults,
                                                        boolean centred) {
        if (player == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("No leaderboard id"));
        }
        if (timeSpan < LeaderboardVariant.TIME_SPAN_DAILY || timeSpan > LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            return Tasks.forException(new IllegalArgumentException("Unknown time span " + timeSpan));
        }
        LeaderboardScores scores = store.load(leaderboardId, timeSpan, Math.max(1, maxResults), player.a(),
                centred, System.currentTimeMillis());
        return Tasks.forResult(new AnnotatedData<LeaderboardScores>(scores));
    }

    /**
     * A leaderboard and the scores a load returned. c = getScores, A_ = release (minified names
     * used by one caller, the other uses the plain names). Release frees nothing: the data are
     * plain objects.
     */
    public static final class LeaderboardScores {

        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public LeaderboardScoreBuffer c() {
            return scores;
        }

        public void release() {
        }

        public void A_() {
            release();
        }
    }
}
