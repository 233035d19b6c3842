// Stand-in for the Google Drive Android API's com.google.android.gms.drive.DriveContents: an open file of
// the local Drive store. c() = getParcelFileDescriptor, d() = getInputStream (MODE_READ_ONLY),
// e() = getOutputStream (MODE_WRITE_ONLY). Writes go to a scratch file that commitContents puts in
// place; discardContents drops it.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DriveContents {

    final DriveId driveId;
    final int mode;
    /** The scratch file being written, or null in MODE_READ_ONLY. */
    final File scratch;
    private ParcelFileDescriptor descriptor;

    DriveContents(DriveId driveId, int mode, File file, File scratch) throws IOException {
        this.driveId = driveId;
        this.mode = mode;
        this.scratch = scratch;
        descriptor = mode == DriveFile.MODE_READ_ONLY
                ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                : ParcelFileDescriptor.open(scratch, ParcelFileDescriptor.MODE_WRITE_ONLY
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    public ParcelFileDescriptor c() {
        if (descriptor == null) {
            throw new IllegalStateException("DriveContents already closed");
        }
        return descriptor;
    }

    public InputStream d() {
        if (mode != DriveFile.MODE_READ_ONLY) {
            throw new IllegalStateException("getInputStream() needs MODE_READ_ONLY");
        }
        return new FileInputStream(c().getFileDescriptor());
    }

    public OutputStream e() {
        if (mode != DriveFile.MODE_WRITE_ONLY) {
            throw new IllegalStateException("getOutputStream() needs MODE_WRITE_ONLY");
        }
        return new FileOutputStream(c().getFileDescriptor());
    }

    boolean isClosed() {
        return descriptor == null;
    }

    /** Closes the descriptor; the caller then commits or deletes the scratch file. */
    void close() {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException | RuntimeException e) {
                // Already closed through one of the streams, or (on a desktop JVM under test) the
                // platform cannot close it; the data written is already in the file.
                Log.w("DriveContents", "Cannot close the descriptor of " + driveId, e);
            }
            descriptor = null;
        }
    }
}
