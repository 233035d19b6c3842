// Stand-in for Google Play services' LeaderboardScoreBuffer (Play Games): the scores a leaderboard
// load returned, best first. a = getCount (minified name used by the callers).
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class LeaderboardScoreBuffer implements Iterable<LeaderboardScore> {

    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<? extends LeaderboardScore> scores) {
        this.scores = Collections.unmodifiableList(new ArrayList<LeaderboardScore>(scores));
    }

    /** getCount */
    public int a() {
        return scores.size();
    }

    @Override
    public Iterator<LeaderboardScore> iterator() {
        return scores.iterator();
    }
}
