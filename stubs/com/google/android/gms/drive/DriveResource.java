// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveResource: a file or
// folder of the local Drive store, known by its DriveId (a()).
package com.google.android.gms.drive;

public interface DriveResource {

    /** getDriveId */
    DriveId a();
}
