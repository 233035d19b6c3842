package com.valtavik.solitaire.view.dialog.prefs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.library.common.gdriveadapter.GDriveAdapter;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.stats.dialogs.ExportStatsDialog;
import com.valtavik.solitaire.util.SolitaireIoUtils;

/**
 * Lets the user choose where the options are exported: device, Drive or Dropbox. It is the stats
 * export dialog with the options as content, and remembers its own choice.
 */
public final class ExportPrefsDialog extends ExportStatsDialog {

    public ExportPrefsDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected String getPreferenceKey() {
        return "previouslySelectedExportPrefs";
    }

    @Override
    protected int getMessageId() {
        return R.string.export_prefs_message;
    }

    @Override
    protected void exportToDevice(Activity a) {
        OptionsPrefsUtils.exportPreferences(a);
    }

    @Override
    protected void exportToDrive(Activity a) {
        final ProgressDialog progressDialog = new ProgressDialog(a);
        progressDialog.setMessage(a.getText(R.string.saving_data_to_cloud));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // Uploads the preferences file under the name ImportPrefsDialog reads back.
        final GDriveAdapter drive = ((ResultHandlerProvider) a).newResultHandler();
        drive.saveToCloud(progressDialog, "Solitaire_PREFS", SolitaireIoUtils.getPreferencesFile(a));
    }

    @Override
    protected void exportToDropbox(Activity a) {
        // The options screen uploads the preferences XML from this callback.
        ((DropboxHost) a).onAuthRequired();
    }
}
