/*
 * Each time a() runs here, the superclass's a() runs first. The value from
 * FirebaseInstanceId.a().d() is then saved in the default shared preferences under "regIdMsg",
 * replacing any earlier one.
 */
package com.valtavik.solitaire.battlemode;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Handle refresh token.
 */
public class SolitaireFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Handle token refresh.
     */
    @Override
    public final void a() {
        super.a();
        String token = FirebaseInstanceId.a().d();

        // Only the event is logged, not the stored value.
        Log.d("SolMessIDService", "Got token");

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit();
        edit.putString("regIdMsg", token);
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting a failure.
        edit.apply();
    }
}
