// Stand-in for Google Play services' Leaderboard (Play Games): a leaderboard's id, icon and its
// time-span variants. a = getLeaderboardId (minified name used by the callers). The icon is the
// app's own launcher icon (an android.resource: Uri), as there is no server-side artwork.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public final class Leaderboard {

    private final String id;
    private final Uri iconImageUri;
    private final ArrayList<LeaderboardVariant> variants;

    public Leaderboard(String id, Uri iconImageUri, List<LeaderboardVariant> variants) {
        this.id = id;
        this.iconImageUri = iconImageUri;
        this.variants = new ArrayList<LeaderboardVariant>(variants);
    }

    /** getLeaderboardId */
    public String a() {
        return id;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    public ArrayList<LeaderboardVariant> getVariants() {
        return new ArrayList<LeaderboardVariant>(variants);
    }
}
