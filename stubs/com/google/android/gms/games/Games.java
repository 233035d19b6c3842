// Stand-in for Google Play services' Games: gives the Play Games clients for a signed-in account.
// The clients work on this device only (scores and achievements kept in SharedPreferences); with
// a null account they act as signed out.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private Games() {
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(context, player(account));
    }

    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(context, player(account));
    }

    public static GamesClient getGamesClient(Context context, GoogleSignInAccount account) {
        return new GamesClient(context);
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(player(account));
    }

    private static Player player(GoogleSignInAccount account) {
        return account == null ? null : new Player(account.getId(), account.getDisplayName(), null);
    }
}
