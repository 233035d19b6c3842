// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveId: the id of an item in
// the local Drive store. a() = asDriveFile, b() = asDriveFolder.
package com.google.android.gms.drive;

public final class DriveId {

    final String id;

    DriveId(String id) {
        this.id = id;
    }

    /** asDriveFile */
    public DriveFile a() {
        return new DriveFile(this);
    }

    /** asDriveFolder */
    public DriveFolder b() {
        return new DriveFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
