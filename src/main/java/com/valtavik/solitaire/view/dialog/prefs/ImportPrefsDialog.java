package com.valtavik.solitaire.view.dialog.prefs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.StringCallback;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.library.common.gdriveadapter.GDriveAdapter;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.stats.dialogs.ImportStatsDialog;

import java.io.StringReader;
import java.lang.ref.WeakReference;

/**
 * Lets the user choose where the options are imported from: device, Drive or Dropbox. It is the
 * stats import dialog with the options as content, and remembers its own choice.
 */
public final class ImportPrefsDialog extends ImportStatsDialog {

    public ImportPrefsDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected String getPreferenceKey() {
        return "previouslySelectedImportPrefs";
    }

    @Override
    protected int getMessageId() {
        return R.string.pref_import_prefs_message;
    }

    @Override
    protected void importFromDevice(Activity a) {
        OptionsPrefsUtils.importPreferences(a, true);
    }

    @Override
    protected void importFromDrive(Activity a) {
        final ProgressDialog progressDialog = new ProgressDialog(a);
        progressDialog.setMessage(a.getText(R.string.restoring_data_from_cloud));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Reads the entry ExportPrefsDialog writes under the same name.
        final GDriveAdapter drive = ((ResultHandlerProvider) a).newResultHandler();
        drive.restoreFromCloud(progressDialog, "Solitaire_PREFS", new CloudPrefsListener(a, progressDialog));
    }

    @Override
    protected void importFromDropbox(Activity a) {
        // The options screen downloads and parses the preferences XML from this callback.
        ((DropboxHost) a).onTransferResumed();
    }

    /**
     * Parses the downloaded preferences XML into the default preferences, then reloads the screen
     * as the device import does. Both references are weak.
     */
    private static final class CloudPrefsListener implements StringCallback {
        private WeakReference<Activity> activityRef;
        private WeakReference<ProgressDialog> progressDialogRef;

        CloudPrefsListener(Activity a, ProgressDialog progressDialog) {
            this.activityRef = new WeakReference<>(a);
            this.progressDialogRef = new WeakReference<>(progressDialog);
        }

        @Override
        public final int onString(String value) {
            Activity a = activityRef.get();
            if (a != null && value != null) {
                try {
                    OptionsPrefsUtils.parsePreferencesXml(a, new StringReader(value));
                    return 0;
                } catch (Exception e) {
                    Log.e("Options", ">>> Cannot import preferences from cloud", e);
                }
            }
            return -1;
        }

        @Override
        public final void onDone() {
            Activity a = activityRef.get();
            if (a != null) {
                a.setResult(Activity.RESULT_FIRST_USER);
                a.recreate();
            }

            ProgressDialog dialog = progressDialogRef.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
