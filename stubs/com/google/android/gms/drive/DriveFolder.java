// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveFolder: a folder of the
// local Drive store (the root, the app folder, or one the app created).
package com.google.android.gms.drive;

public final class DriveFolder implements DriveResource {

    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    @Override
    public DriveId a() {
        return driveId;
    }

    @Override
    public String toString() {
        return "DriveFolder(" + driveId + ")";
    }
}
