/*
 * Connects solitaire data to the generic Dropbox fragment. Preferences are uploaded as XML
 * exported from the default shared preferences, and stats as the local stats file, each under its
 * own fixed remote path. Downloads come back through two file processors: one copies the file over
 * the local stats path, the other parses it as preferences XML. Both return 0 on success and -4 on
 * a caught failure, and both close their input in a finally block.
 */
package com.valtavik.solitaire.dropbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.IoUtils;
import com.valtavik.library.common.dropbox.DropboxFragment;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.library.common.dropbox.DropboxManager;
import com.valtavik.library.common.prefs.PrefsXmlExporter;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

public final class DropboxSyncHelper extends DropboxFragment {

	@Override
	protected String getStatsFile(DropboxHost dropboxHost) {
		// The same stats path is used here for upload and in StatsRestorer for restore, so a
		// download replaces exactly the file that was sent.
		return SolitaireStatsActivity.getStatsFilePath(dropboxHost.getActivity()).toString();
	}

	@Override
	protected DropboxManager.FileProcessor getStatsImporter() {
		return new StatsRestorer();
	}

	@Override
	protected DropboxManager.FileProcessor getPrefsImporter() {
		return new PreferencesRestorer();
	}

	@Override
	protected String getPrefsRemotePath() {
		return "/SolitaireAndrPreferences";
	}

	@Override
	protected String getStatsRemotePath() {
		return "/SolitaireAndrStats";
	}

	@Override
	protected String getPrefsContent(DropboxHost dropboxHost) throws IOException {
		Activity activity = dropboxHost.getActivity();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		CharSequence prefsXmlContent = PrefsXmlExporter.exportToXml(preferences, new String[0]);
		// A null or empty export is reported to the caller as an IOException instead of returning
		// an empty string.
		if (prefsXmlContent == null || prefsXmlContent.length() == 0) {
			throw new IOException("error");
		}
		return prefsXmlContent.toString();
	}

	static final class StatsRestorer implements DropboxManager.FileProcessor {
		@Override
		public Integer processDownloadedFile(DropboxHost dropboxHost, final File tempDownloadedFile) {
			FileInputStream inputStream = null;
			try {
				Log.d("SolDropBox", ">>> TempDownloaded File size : " + tempDownloadedFile.length());
				final CharSequence filePath = SolitaireStatsActivity.getStatsFilePath(dropboxHost.getActivity());
				inputStream = new FileInputStream(tempDownloadedFile);
				// The downloaded bytes are written to the local stats path. Only the temporary
				// file's size is logged beforehand.
				IoUtils.copyStream(filePath.toString(), inputStream);
				return 0;
			} catch (IOException e) {
				Log.e("SolDropBox", ">>> Problem copying file : ", e);
				return -4;
			} finally {
				IoUtils.closeQuietly(inputStream);
			}
		}
	}

	static final class PreferencesRestorer implements DropboxManager.FileProcessor {

		@Override
		public Integer processDownloadedFile(DropboxHost dropboxHost, File tempDownloadedFile) {
			FileReader reader = null;
			try {
				reader = new FileReader(tempDownloadedFile);
				OptionsPrefsUtils.parsePreferencesXml(dropboxHost.getActivity(), reader);
				return 0;
			} catch (Exception e) {
				Log.e("SolDropBox", ">>> Problem copying file content : ", e);
				return -4;
			} finally {
				IoUtils.closeQuietly(reader);
			}
		}
	}
}
