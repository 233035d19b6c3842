// Stand-in for Google Play services' GamesClient. b = getSettingsIntent (minified name used by
// the caller): there is no Play Games settings screen, so it opens the system settings page of
// this app.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesClient {

    private final Context context;

    GamesClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** getSettingsIntent */
    public Task<Intent> b() {
        return Tasks.forResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }
}
