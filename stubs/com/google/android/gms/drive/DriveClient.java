// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveClient. The only call is
// a() = requestSync; the local Drive store has nothing to sync with, so it succeeds at once.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DriveClient {

    DriveClient() {
    }

    public Task<Void> a() {
        return Tasks.forResult(null);
    }
}
