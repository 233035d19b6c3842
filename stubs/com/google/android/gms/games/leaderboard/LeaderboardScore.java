// Stand-in for Google Play services' LeaderboardScore (Play Games): one player's entry on a
// leaderboard. An interface, as the app has its own implementation. Minified names used by the
// callers: a = getRank, b = getDisplayRank, c = getDisplayScore, d = getRawScore,
// e = getTimestampMillis, f = getScoreHolderDisplayName, g = getScoreHolderIconImageUri,
// i = getScoreHolder, j = getScoreTag.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {

    long a();

    String b();

    String c();

    long d();

    long e();

    String f();

    Uri g();

    Player i();

    Player getScoreHolder();

    String j();
}
