// Stand-in for Google Play services' Player (Play Games): a player on the local leaderboards.
// a = getPlayerId (minified name used by the callers). The signed-in player is the local account
// (see GoogleSignIn); local players have no picture, so the icon Uri is null for them.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {

    private final String id;
    private final String displayName;
    private final Uri iconImageUri;

    public Player(String id, String displayName, Uri iconImageUri) {
        this.id = id;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    /** getPlayerId */
    public String a() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
