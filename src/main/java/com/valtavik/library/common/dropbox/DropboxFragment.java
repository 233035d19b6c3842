/*
 * Retained fragment that runs four Dropbox actions, export and import of stats and of preferences,
 * after first making sure a token is available. If neither a fresh login result nor a saved token
 * exists, it launches the Dropbox login and records the requested action in pendingAction. When
 * the login screen returns, onResume restores the token and replays that action. The transfers
 * themselves are queued as DropboxManager tasks, while subclasses supply remote paths, local
 * content and the processors for downloaded files. The hosting activity must implement
 * DropboxHost, because the actions cast getActivity() to it.
 */
package com.valtavik.library.common.dropbox;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.common.R;
import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.common.dropbox.DropboxManager.FileProcessor;
import com.valtavik.library.common.dropbox.DropboxManager.ImportTask;

import java.io.IOException;

public abstract class DropboxFragment extends Fragment {

    private DropboxManager manager;
    /**
     * Action waiting for login: 1 export stats, 2 import stats, 3 export prefs, 4 import prefs. It
     * is -1 after a replay and 0 initially, and neither value replays anything.
     */
    private int pendingAction;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    public final void exportStats() {
        if (!startLoginIfNeeded()) {
            doExportStats((DropboxHost) getActivity());
        } else {
            pendingAction = 1;
        }
    }

    public final void exportPrefs() {
        if (!startLoginIfNeeded()) {
            doExportPrefs((DropboxHost) getActivity());
        } else {
            pendingAction = 3;
        }
    }

    private void doExportPrefs(final DropboxHost host) {
        try {
            // Preferences are uploaded as the string built by getPrefsContent, and any exception
            // from building it is caught here and shown as an export-error toast.
            DropboxManager.exportContent(host, getPrefsRemotePath(), getPrefsContent(host), host.getActivity().getText(R.string.pref_export_prefs));
        } catch (final Exception ex) {
            Log.e("DropBox", "Cannot do export", ex);
            Toast.makeText(host.getActivity(), host.getActivity().getString(R.string.DropBoxExportError, ex.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void doImportPrefs(final DropboxHost host) {
        final String remotePath = getPrefsRemotePath();
        final CharSequence title = host.getActivity().getText(R.string.pref_import_prefs);
        final FileProcessor importer = getPrefsImporter();

        try {
            // Only queues the task; the downloaded file is later passed to the subclass's
            // preferences importer on the background thread.
            TaskExecutor.execute(new ImportTask(host, importer, remotePath, title));
        } catch (final Exception ex) {
            Log.e("DropBox", "Cannot do export", ex);
        }
    }

    /**
     * Returns true when login was launched and the caller must defer its action. Returns false
     * when a token is already held, or can be restored from the login result or saved preferences,
     * so the action can run now. The manager is created lazily, so onResume and onDestroy do
     * nothing until an action has first been requested.
     */
    private boolean startLoginIfNeeded() {
        if (manager == null) {
            manager = new DropboxManager();
        }
        if (!manager.isAuthenticated() && !manager.restoreAuthToken(getActivity())) {
            manager.startAuthentication(getActivity());
            // User needs to authenticate
            return true;
        }
        return false;
    }

    public final void importStats() {
        if (!startLoginIfNeeded()) {
            doImportStats((DropboxHost) getActivity());
        } else {
            pendingAction = 2;
        }
    }

    public final void importPrefs() {
        if (!startLoginIfNeeded()) {
            doImportPrefs((DropboxHost) getActivity());
        } else {
            pendingAction = 4;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();
        // Check if we were waiting for the user to log in.
        if (activity instanceof DropboxHost && manager != null) {
            // Replays only once a token is available; if the user backed out of login,
            // pendingAction keeps its value and a later successful resume replays it.
            if (manager.restoreAuthToken(activity)) {
                if (pendingAction == 1) {
                    // Reset before running, so a later resume does not repeat the same transfer.
                    pendingAction = -1;
                    doExportStats((DropboxHost) activity);
                } else {
                    if (pendingAction == 2) {
                        pendingAction = -1;
                        doImportStats((DropboxHost) activity);
                    } else {

                        if (pendingAction == 3) {
                            pendingAction = -1;
                            doExportPrefs((DropboxHost) activity);
                        } else if (pendingAction == 4) {
                            pendingAction = -1;
                            doImportPrefs((DropboxHost) activity);
                        }
                    }
                }
            }

        }
    }

    private void doExportStats(final DropboxHost host) {
        DropboxManager.exportFile(host, getStatsRemotePath(), getStatsFile(host), host.getActivity().getText(R.string.exportStats));
    }

    private void doImportStats(final DropboxHost host) {
        DropboxManager.importFile(host, getStatsRemotePath(), host.getActivity().getText(R.string.importStats), getStatsImporter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared client is cleared only if this fragment created a manager, so the next login
        // builds a client with the current token.
        if (manager != null) {
            DropboxClient.clearClient();
        }
    }

    @Override
    public void onAttach(final Context activity) {
        super.onAttach(activity);
    }

    /**
     * @return the true remote path
     */
    protected abstract String getStatsRemotePath();

    /**
     * @return the true remote path
     */
    protected abstract String getPrefsRemotePath();

    protected abstract String getStatsFile(final DropboxHost host);

    protected abstract FileProcessor getStatsImporter();

    protected abstract FileProcessor getPrefsImporter();

    protected abstract String getPrefsContent(final DropboxHost host) throws IOException;
}
