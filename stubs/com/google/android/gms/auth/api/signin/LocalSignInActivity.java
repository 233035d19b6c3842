// Stand-in for the sign-in screen of Google Play services (the activity behind
// GoogleSignInClient's sign-in intent). It asks nothing: it signs the local account in, puts it in
// the result intent (read by GoogleSignIn.getSignedInAccountFromIntent) and finishes with
// RESULT_OK. It must be declared in the app's manifest.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LocalSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInAccount account = GoogleSignIn.signInLocally(this);
        Intent data = new Intent();
        data.putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, account.getId());
        data.putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, account.getDisplayName());
        setResult(RESULT_OK, data);
        finish();
    }
}
