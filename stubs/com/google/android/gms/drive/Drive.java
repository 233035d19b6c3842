// Stand-in for the Google Drive Android API's com.google.android.gms.drive.Drive: the Drive scopes asked
// at sign-in (b = drive.file, c = drive.appdata) and the client factories, a() = getDriveClient,
// b() = getDriveResourceClient. The clients work on a local store under the app's files directory.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope b = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope c = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }

    public static DriveClient a(Context context, GoogleSignInAccount account) {
        check(context, account);
        return new DriveClient();
    }

    public static DriveResourceClient b(Context context, GoogleSignInAccount account) {
        check(context, account);
        return new DriveResourceClient(context);
    }

    private static void check(Context context, GoogleSignInAccount account) {
        if (context == null || account == null) {
            throw new NullPointerException("context and signed-in account must not be null");
        }
    }
}
