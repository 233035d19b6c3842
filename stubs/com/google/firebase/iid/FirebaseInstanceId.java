// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: gives this app install a messaging
// token, made once at random and kept in SharedPreferences. getInstance() and a() are the same call;
// d() = getToken. When the token is first made, the app's FirebaseInstanceIdService is started (an
// INSTANCE_ID_EVENT intent to this package) so its onTokenRefresh runs, as with the real SDK.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

public final class FirebaseInstanceId {

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;
    private static Context appContext;

    private String token;
    private boolean saved;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Same as getInstance(). */
    public static FirebaseInstanceId a() {
        return getInstance();
    }

    /** getToken: the token of this install; a new install gets a new one. */
    public synchronized String d() {
        if (token != null && saved) {
            return token;
        }
        Context context = context();
        if (context == null) {
            if (token == null) {
                Log.w(TAG, "No application context yet, the token is not kept");
                token = newToken();
            }
            return token;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String kept = prefs.getString(KEY_TOKEN, null);
        if (kept == null) {
            kept = token != null ? token : newToken();
            prefs.edit().putString(KEY_TOKEN, kept).apply();
            token = kept;
            saved = true;
            notifyRefresh(context);
        } else {
            token = kept;
            saved = true;
        }
        return token;
    }

    /** Called by FirebaseInstanceIdService so the token can be kept before anything else asks. */
    static synchronized void attach(Context context) {
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    private static synchronized Context context() {
        if (appContext == null) {
            try {
                // The running application, as the real SDK gets it through its init provider.
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    appContext = (Context) app;
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot find the application context", e);
            }
        }
        return appContext;
    }

    private static String newToken() {
        byte[] id = new byte[8];
        byte[] secret = new byte[48];
        SecureRandom random = new SecureRandom();
        random.nextBytes(id);
        random.nextBytes(secret);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(id, flags) + ":" + Base64.encodeToString(secret, flags);
    }

    private static void notifyRefresh(Context context) {
        try {
            context.startService(new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)
                    .setPackage(context.getPackageName()));
        } catch (RuntimeException e) {
            // No such service, or the app may not start services now (background limits).
            Log.w(TAG, "Cannot announce the new token", e);
        }
    }
}
