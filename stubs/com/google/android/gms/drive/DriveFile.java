// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveFile: a file of the local
// Drive store, opened through DriveResourceClient in one of the two modes below.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

public final class DriveFile implements DriveResource {

    public static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    public static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    @Override
    public DriveId a() {
        return driveId;
    }

    @Override
    public String toString() {
        return "DriveFile(" + driveId + ")";
    }
}
