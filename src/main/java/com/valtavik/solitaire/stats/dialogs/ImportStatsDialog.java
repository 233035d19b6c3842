/*
 * Asks where to import game statistics from (this device, Google Drive or Dropbox) and remembers
 * the choice under its own preference key. Options are hidden and a saved choice is reset the same
 * way as when exporting. On yes the choice is stored and the matching protected import method
 * runs. A Drive import streams the cloud file into the local stats file through
 * CloudImportListener. When the stream is done, the listener reloads the stats screen and closes
 * the progress dialog.
 */
package com.valtavik.solitaire.stats.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.IoUtils;
import com.valtavik.library.common.StreamCallback;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.library.common.gdriveadapter.GDriveAdapter;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class ImportStatsDialog extends ButtonDialog {

    /**
     * Kept separate from the export key, so import and export each preselect their own last
     * choice.
     */
    private static String previouslySelectedKey = "previouslySelectedImportStats";

    private RadioButton deviceButton;
    private RadioButton driveButton;
    private RadioButton dropboxButton;
    /**
     * Weak, so a dialog left open does not pin the activity; a collected activity makes yes just
     * close the dialog.
     */
    private WeakReference<Activity> activityRef;

    public ImportStatsDialog(Activity activity) {
        super(activity, ViewUtils.getDialogTheme());

        this.activityRef = new WeakReference<>(activity);
    }

    protected String getPreferenceKey() {
        return previouslySelectedKey;
    }

    @Override
    public void show() {

        setMessage(getMessageId());

        // Saved choice: 0 = device, 1 = drive, 2 = dropbox
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // With nothing saved yet, the device option is preselected.
        int prev = prefs.getInt(getPreferenceKey(), 0);

        RadioGroup group = new RadioGroup(getContext());

        deviceButton = new RadioButton(getContext());
        addOption(group, deviceButton, R.string.import_stats_device);

        driveButton = new RadioButton(getContext());
        addOption(group, driveButton, R.string.import_stats_drive);

        // Without a ResultHandlerProvider there is no way to reach Drive. The button is hidden,
        // and a saved drive choice reverts to device.
        if (!(activityRef.get() instanceof ResultHandlerProvider)) {
            driveButton.setVisibility(View.GONE);
            if (prev == 1) {
                prev = 0;
            }
        }

        dropboxButton = new RadioButton(getContext());
        addOption(group, dropboxButton, R.string.import_stats_dropbox);
        Activity a = activityRef.get();
        // Dropbox needs Honeycomb or later and a DropboxHost activity. Otherwise a saved Dropbox
        // choice reverts to device.
        boolean dropBoxAvailable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && a instanceof DropboxHost;
        if (!dropBoxAvailable) {
            dropboxButton.setVisibility(View.GONE);
            if (prev == 2) {
                prev = 0;
            }
        }

        // Any other stored value checks the device button.
        switch (prev) {
            case 1:
                driveButton.setChecked(true);
                break;
            case 2:
                dropboxButton.setChecked(true);
                break;
            default:
                deviceButton.setChecked(true);
                break;
        }

        setCustomView(group);

        // Only the yes and no buttons close the dialog.
        setCancelable(false);

        setYesButton(R.string.yes, null);
        setNoButton(R.string.no, null);

        super.show();
    }

    protected int getMessageId() {
        return R.string.pref_import_stats_message;
    }

    private void addOption(RadioGroup group, RadioButton button, int strId) {

        button.setText(strId);
        CompatUtils.setTextAppearance(button, R.style.RadioButtonDialogTextStyle);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // Left margin is 15 raw pixels; the bottom margin is 15 dp converted to pixels.
        params.leftMargin = 15;
        params.bottomMargin = ViewUtils.dpToPx(getContext(), 15);

        group.addView(button, params);
    }

    @Override
    protected final void onYesClicked(View v) {

        Activity a = activityRef.get();
        if (a != null) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            final SharedPreferences.Editor editor = prefs.edit();

            // The choice is saved before the import starts, so it sticks even if the import fails.
            if (deviceButton.isChecked()) {
                editor.putInt(getPreferenceKey(), 0);
                editor.apply();
                importFromDevice(a);

            } else if (driveButton.isChecked()) {
                editor.putInt(getPreferenceKey(), 1);
                editor.apply();
                importFromDrive(a);

            } else if (dropboxButton.isChecked()) {
                editor.putInt(getPreferenceKey(), 2);
                editor.apply();
                importFromDropbox(a);
            }
        }

        cancel();
    }

    protected void importFromDevice(Activity a) {
        // The second argument is true only when the caller is the stats screen itself.
        SolitaireStatsActivity.importStats(a, a instanceof SolitaireStatsActivity);
    }

    protected void importFromDrive(Activity a) {
        final ProgressDialog progressDialog = new ProgressDialog(a);
        progressDialog.setMessage(a.getText(R.string.restoring_data_from_cloud));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The restore looks up the cloud file "Solitaire_STATS", the name the export dialog
        // writes. CloudImportListener receives its stream and later closes the progress dialog.
        final GDriveAdapter drive = ((ResultHandlerProvider) a).newResultHandler();
        drive.restoreFromCloud(progressDialog, "Solitaire_STATS", new CloudImportListener(a, progressDialog));
    }

    protected void importFromDropbox(Activity a) {
        // Dropbox import only notifies the host through SolitaireStatsActivity.
        SolitaireStatsActivity.notifyDropBoxUnlinked((DropboxHost) a);
    }

    @Override
    protected final void onNoClicked(View v) {
        cancel();
    }

    /**
     * Static, with weak references, so a slow cloud callback keeps neither the activity nor the
     * progress dialog alive.
     */
    private static final class CloudImportListener implements StreamCallback {
        private WeakReference<Activity> activityRef;
        private WeakReference<ProgressDialog> progressDialogRef;

        public CloudImportListener(Activity a, ProgressDialog progressDialog) {
            this.activityRef = new WeakReference<>(a);
            this.progressDialogRef = new WeakReference<>(progressDialog);
        }

        @Override
        public final int onStream(FileInputStream fis) {

            Activity a = activityRef.get();
            if (a != null) {
                try {
                    final CharSequence file = SolitaireStatsActivity.getStatsFilePath(a);
                    return IoUtils.copyStream(file.toString(), fis);

                } catch (Exception e) {
                    Log.e("Stats", ">>> Cannot import file from cloud", e);
                }
            }
            return -1;
        }

        @Override
        public final void onDone() {

            Activity a = activityRef.get();
            if (a != null) {
                // Only the stats screen is recreated, so it reloads the imported data; other
                // activities are left as they are.
                if (a instanceof SolitaireStatsActivity) {
                    a.recreate();
                }
            }

            ProgressDialog dialog = progressDialogRef.get();
            if (dialog != null) {
                // The progress dialog is cancelable, so the user may already have closed it.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }
}
