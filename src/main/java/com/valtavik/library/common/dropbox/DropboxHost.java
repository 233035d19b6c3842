package com.valtavik.library.common.dropbox;

import android.app.Activity;

/**
 * Implemented by the activity hosting DropboxFragment; transfer callbacks run on the UI thread.
 */
public interface DropboxHost {

    /**
     * @return the current activity
     */
    Activity getActivity();

    void onAuthRequired();

    void onTransferStarted();

    void onTransferPaused();

    void onTransferResumed();

    /**
     * Called when the import task finished
     *
     * @param result the operation result
     */
    void onImportResult(final int result);

    /**
     * Called when the export task finished
     */
    void onExportFinished();
}
