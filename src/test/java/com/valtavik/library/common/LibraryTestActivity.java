package com.valtavik.library.common;

import android.app.Activity;

import com.valtavik.library.common.dropbox.DropboxHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A game activity of the library as an app's screens are, hosting Drive adapters and Dropbox
 * transfers; it records what the transfers report.
 */
public class LibraryTestActivity extends AbstractGameActivity implements DropboxHost {

	public final List<Integer> importResults = new ArrayList<Integer>();
	public int exportsFinished;

	@Override
	protected void handleVersion(boolean newVersion) {
	}

	@Override
	public CharSequence getTitleText() {
		return "Solitaire";
	}

	@Override
	protected String getGooglePlusUrl() {
		return "";
	}

	@Override
	protected String getStoreUrl() {
		return "";
	}

	@Override
	protected String getFacebookUrl() {
		return "";
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onAuthRequired() {
	}

	@Override
	public void onTransferStarted() {
	}

	@Override
	public void onTransferPaused() {
	}

	@Override
	public void onTransferResumed() {
	}

	@Override
	public void onImportResult(int result) {
		importResults.add(result);
	}

	@Override
	public void onExportFinished() {
		exportsFinished++;
	}
}
