// Stand-in for Google Play services' GoogleSignIn. There is no sign-in service: the account is a
// local one (a random id made once per install, named after the device), and whether it is
// signed in is kept in SharedPreferences so it survives restarts. a(Activity, options) =
// getClient, a(Context) = getLastSignedInAccount (minified names used by the callers).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class GoogleSignIn {

    static final String EXTRA_ACCOUNT_ID = "com.google.android.gms.auth.api.signin.ACCOUNT_ID";
    static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";

    private static final String PREFS = "com.google.android.gms.auth.api.signin";
    private static final String KEY_ID = "accountId";
    private static final String KEY_NAME = "displayName";
    private static final String KEY_SIGNED_IN = "signedIn";

    private GoogleSignIn() {
    }

    /** getClient */
    public static GoogleSignInClient a(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** getLastSignedInAccount: null when nobody is signed in. */
    public static GoogleSignInAccount a(Context context) {
        SharedPreferences p = prefs(context);
        synchronized (GoogleSignIn.class) {
            if (!p.getBoolean(KEY_SIGNED_IN, false)) {
                return null;
            }
            return new GoogleSignInAccount(p.getString(KEY_ID, null), p.getString(KEY_NAME, null));
        }
    }

    /** Reads the account from the result of the sign-in intent (see LocalSignInActivity). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new Exception("Sign-in was cancelled or failed"));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME)));
    }

    /** Signs the local account in, making it on the first sign-in. */
    static GoogleSignInAccount signInLocally(Context context) {
        SharedPreferences p = prefs(context);
        synchronized (GoogleSignIn.class) {
            String id = p.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            String name = deviceName(context);
            p.edit().putString(KEY_ID, id).putString(KEY_NAME, name).putBoolean(KEY_SIGNED_IN, true).commit();
            return new GoogleSignInAccount(id, name);
        }
    }

    /** Signs out: the account id is kept for the next sign-in, but nobody is signed in. */
    static void forget(Context context) {
        synchronized (GoogleSignIn.class) {
            prefs(context).edit().putBoolean(KEY_SIGNED_IN, false).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String deviceName(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= 25) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (name == null || name.trim().isEmpty()) {
            name = Build.MODEL;
        }
        return name == null || name.trim().isEmpty() ? "Player" : name.trim();
    }
}
