// Stand-in for Google Play services' GoogleSignInClient. a = getSignInIntent: opens
// LocalSignInActivity, which signs the local account in and answers RESULT_OK; b = silentSignIn:
// succeeds with the stored account once someone has signed in, fails otherwise; c = signOut:
// forgets the signed-in account (minified names used by the callers).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** getSignInIntent */
    public Intent a() {
        return new Intent(context, LocalSignInActivity.class);
    }

    /** silentSignIn */
    public Task<GoogleSignInAccount> b() {
        GoogleSignInAccount account = GoogleSignIn.a(context);
        if (account == null) {
            return Tasks.forException(new Exception("Sign-in required: nobody has signed in on this device"));
        }
        return Tasks.forResult(account);
    }

    /** signOut */
    public Task<Void> c() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
