/*
 * Asks the user where to export game statistics (this device, Google Drive or Dropbox),
 * preselecting the choice made last time. Options the hosting activity cannot serve are hidden. On
 * yes the choice is saved to default shared preferences and the matching protected export method
 * runs; on no the dialog just closes. Subclasses can swap the preference key, the message and each
 * export action by overriding the protected methods.
 */
package com.valtavik.solitaire.stats.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.gdriveadapter.GDriveAdapter;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.CompatUtils;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;

import java.io.File;
import java.lang.ref.WeakReference;

public class ExportStatsDialog extends ButtonDialog {

    /**
     * Key for the stored destination index. getPreferenceKey returns it, so a subclass can keep
     * its own saved choice.
     */
    private static String previouslySelectedKey = "previouslySelectedExportStats";

    private RadioButton deviceButton;
    private RadioButton driveButton;
    private RadioButton dropboxButton;
    /**
     * Held weakly so the open dialog does not keep the activity alive; onYesClicked only closes
     * the dialog once it is gone.
     */
    private WeakReference<Activity> activityRef;

    public ExportStatsDialog(Activity activity) {
        super(activity);

        this.activityRef = new WeakReference<>(activity);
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
        addOption(group, deviceButton, R.string.export_stats_device);

        driveButton = new RadioButton(getContext());
        addOption(group, driveButton, R.string.export_stats_drive);
        // Drive is offered only when the activity can hand out a GDriveAdapter. A saved drive
        // choice then falls back to device, so no hidden button ends up checked.
        if (!(activityRef.get() instanceof ResultHandlerProvider)) {
            driveButton.setVisibility(View.GONE);
            if (prev == 1) {
                prev = 0;
            }
        }

        dropboxButton = new RadioButton(getContext());
        addOption(group, dropboxButton, R.string.export_stats_dropbox);
        Activity a = activityRef.get();
        // Dropbox needs both Honeycomb or later and an activity implementing DropboxHost. A saved
        // Dropbox choice otherwise falls back to device, as for Drive.
        boolean dropBoxAvailable = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && a instanceof DropboxHost;
        if (!dropBoxAvailable) {
            dropboxButton.setVisibility(View.GONE);
            if (prev == 2) {
                prev = 0;
            }
        }

        // Any other stored value, such as 5, checks the device button.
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

        // Back press and outside taps do not close it, so it ends only through yes or no.
        setCancelable(false);

        setYesButton(R.string.yes, null);
        setNoButton(R.string.no, null);

        super.show();
    }

    protected String getPreferenceKey() {
        return previouslySelectedKey;
    }

    protected int getMessageId() {
        return R.string.export_stats_message;
    }

    /**
     * Left margin is passed as 15 unconverted, while the bottom margin is 15 dp converted to
     * pixels for the screen density.
     */
    private void addOption(RadioGroup group, RadioButton button, int strId) {

        button.setText(strId);

        CompatUtils.setTextAppearance(button, R.style.RadioButtonDialogTextStyle);

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 15;
        params.bottomMargin = ViewUtils.dpToPx(getContext(), 15);

        group.addView(button, params);
    }

    @Override
    protected final void onNoClicked(View v) {
        cancel();
    }

    @Override
    protected final void onYesClicked(View v) {

        Activity a = activityRef.get();
        if (a != null) {

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            final SharedPreferences.Editor editor = prefs.edit();

            // The choice is stored before the export starts, so it is preselected next time even
            // if the export fails. apply() writes in the background.
            if (deviceButton.isChecked()) {
                editor.putInt(getPreferenceKey(), 0);
                editor.apply();
                exportToDevice(a);

            } else if (driveButton.isChecked()) {
                editor.putInt(getPreferenceKey(), 1);
                editor.apply();
                exportToDrive(a);

            } else if (dropboxButton.isChecked() && a instanceof DropboxHost) {
                editor.putInt(getPreferenceKey(), 2);
                editor.apply();
                exportToDropbox(a);
            }
        }

        cancel();
    }

    protected void exportToDevice(Activity a) {
        SolitaireStatsActivity.exportStats(a);
    }

    protected void exportToDrive(Activity a) {
        final ProgressDialog progressDialog = new ProgressDialog(a);
        progressDialog.setMessage(a.getText(R.string.saving_data_to_cloud));
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The drive option is visible only for a ResultHandlerProvider, which matches this cast.
        final GDriveAdapter drive = ((ResultHandlerProvider) a).newResultHandler();
        final CharSequence file = SolitaireStatsActivity.getStatsFilePath(a);
        // Uploads the local stats file under the cloud name "Solitaire_STATS", the same name
        // ImportStatsDialog restores from, and passes along the progress dialog.
        drive.saveToCloud(progressDialog, "Solitaire_STATS", new File(file.toString()));
    }

    protected void exportToDropbox(Activity a) {
        // No file is handed over here; the Dropbox host is only notified through
        // SolitaireStatsActivity.
        SolitaireStatsActivity.notifyDropBoxLinked((DropboxHost) a);
    }
}
