/*
 * Hosts the fragment-based options screen. It names the preference fragments it may show, loads
 * its headers from an XML resource, and, when the layout has no top bar of its own, inflates a
 * header with a title and a back icon into the window's content panel. An incoming "originExtra"
 * is echoed back in the result intent. As a Dropbox host, each transfer callback gets or creates a
 * single headless fragment, found by one tag, and runs one export or import on it; export
 * completion and import results remove that fragment again. Permission results are offered first
 * to OptionsPrefsUtils, then to SolitaireStatsActivity, then to the base class.
 */
package com.valtavik.solitaire.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavik.library.common.AbstractOptionsActivityWithFragment;
import com.valtavik.library.common.R;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.dropbox.DropboxFragment;
import com.valtavik.library.common.dropbox.DropboxHost;
import com.valtavik.solitaire.dropbox.DropboxSyncHelper;
import com.valtavik.solitaire.prefs.fragment.OptionsAboutFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsCanfieldRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsClassicRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsFreeCellRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsGapsRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsGeneralFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsIHMFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsKingsRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsMultiFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsPyramidRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsSocialFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsSpiderRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsTriPeaksRulesFragment;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;

import java.util.List;

public class SolitaireOptionsActivityWithFragment extends AbstractOptionsActivityWithFragment implements DropboxHost {

	/**
	 * Returned by getFragmentClasses to the base class; a new options fragment must be added here
	 * as well as to the headers.
	 */
	private static Class<?>[] fragmentClasses = new Class<?>[] {
			// all fragments
			OptionsAboutFragment.class,
			OptionsGeneralFragment.class,
			OptionsIHMFragment.class,
			OptionsSocialFragment.class,
			
			OptionsClassicRulesFragment.class,
			OptionsSpiderRulesFragment.class,
			OptionsMultiFragment.class,
			OptionsPyramidRulesFragment.class,
			OptionsCanfieldRulesFragment.class,
			OptionsTriPeaksRulesFragment.class,
			OptionsKingsRulesFragment.class,
			OptionsFreeCellRulesFragment.class,
			OptionsGapsRulesFragment.class,
	};

	/**
	 * Cached handle to the tagged Dropbox fragment. It is null until ensureDropBoxFragment runs
	 * and is reset to null by clearDropBoxFragment.
	 */
	private DropboxFragment dropBoxFragment;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AdsManager.loadState(this);
		
		// The custom header is inflated only when the current layout lacks topBarIconContainer, so
		// a layout that already has the bar is left alone.
		if(this.findViewById(R.id.topBarIconContainer) == null) {
			// Failure to hide the system title is only logged, so the custom header is still added
			// below.
			try {
				this.findViewById(android.R.id.title).setVisibility(View.GONE);
			} catch(Exception e) {
				Log.w("Options", "Cannot hide prefs title bar : " + e.getMessage());
			}
			// Each cast is guarded by an instanceof check. If the window tree does not match, the
			// header is skipped and the screen keeps its default look.
			if (getWindow().getDecorView().getRootView() instanceof ViewGroup) {
				ViewGroup rootViewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
				if(rootViewGroup.getChildCount() > 0 && rootViewGroup.getChildAt(0) instanceof ViewGroup) {
					ViewGroup contentPanel = (ViewGroup) rootViewGroup.getChildAt(0);
					if((contentPanel instanceof LinearLayout) || (contentPanel instanceof RelativeLayout)) {
						View myTopBar = getWindow().getLayoutInflater().inflate(R.layout.pref_layout_fragment_header, contentPanel, false);
						TextView title = (TextView)myTopBar.findViewById(R.id.topBarText);
						title.setText(getString(R.string.optionsLabel, getString(R.string.app_name)));
						myTopBar.findViewById(R.id.topBarIconContainer).setOnClickListener(this);
						if(contentPanel instanceof RelativeLayout) {
							// The header spans the full width at the action bar height.
							// FILL_PARENT is the deprecated name, which explains the warning
							// suppression above.
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.action_bar_default_height));
							// -1 is RelativeLayout.TRUE, so the header is pinned to the top of the
							// panel.
							params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
							if(contentPanel.getChildCount() > 0) {
								RelativeLayout.LayoutParams viewListParams = (RelativeLayout.LayoutParams) contentPanel.getChildAt(0).getLayoutParams();
								if(viewListParams != null) {
									// This places the list below R.id.prefsTopBar, which must be
									// the id of the inflated header root. The rule edits the
									// list's own params in place.
									viewListParams.addRule(RelativeLayout.BELOW, R.id.prefsTopBar);
								}
							}
							contentPanel.addView(myTopBar, params);
						} else {
							// In a LinearLayout, inserting at index 0 puts the header above every
							// existing child.
							contentPanel.addView(myTopBar, 0);
						}
					}
				}
			}
		}
		
		final String originExtra = getIntent().getStringExtra("originExtra");
		// The caller's "originExtra" is returned with RESULT_OK so it can tell where the options
		// screen was opened from.
		if(originExtra != null) {
			final Intent intent = new Intent();
			intent.putExtra("originExtra", originExtra);
			setResult(RESULT_OK, intent);
		}
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
    	return super.onCreateView(parent, name, context, attrs);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Each handler returns true when it consumed the request code; the first match stops the
    	// chain, and unmatched codes reach the base class.
    	if(OptionsPrefsUtils.onRequestPermissionsResult(this, requestCode, grantResults)) {
    		return;
    	}
    	
    	if(SolitaireStatsActivity.handlePermissionsResult(this, requestCode, grantResults)) {
    		return;
    	}
    	
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	@Override
	public void handleGoBack(View v) {
		this.finish();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// This uses the solitaire module's R, not the library R imported above, because
		// preference_headers lives in this module.
		loadHeadersFromResource(com.valtavik.solitaire.base.R.xml.preference_headers, target);
	}


	@Override
	protected final Class<?>[] getFragmentClasses() {
		return fragmentClasses;
	}

	@Override
	public final void onTransferStarted() {
		// ensureDropBoxFragment runs first so dropBoxFragment is non-null here. The same pattern
		// repeats in each transfer callback below.
		ensureDropBoxFragment();
		dropBoxFragment.exportStats();
	}
	
	@Override
	public final void onExportFinished() {
		clearDropBoxFragment();
	}
	
	@Override
	public final void onTransferResumed() {
		ensureDropBoxFragment();
		dropBoxFragment.importPrefs();
	}
	
	@Override
	public final void onAuthRequired() {
		ensureDropBoxFragment();
		dropBoxFragment.exportPrefs();
	}

	/**
	 * Removes the tagged fragment if one is attached. Any failure is only logged, and the cached
	 * field is cleared either way, so the next ensureDropBoxFragment looks the fragment up again.
	 */
	private void clearDropBoxFragment() {
		try {
			Fragment f = getFragmentManager().findFragmentByTag("DropBoxExpFragment");
			if(f != null) {
				getFragmentManager().beginTransaction().remove(f).commit();
			}
		} catch(Exception e) {
			Log.d("SolOptionsA", "Cannot clear DB fragment", e);
		}
		dropBoxFragment = null;
	}

	@Override
	public final void onTransferPaused() {
		ensureDropBoxFragment();
		dropBoxFragment.importStats();
	}

	/**
	 * Reuses a fragment already attached under the tag, which can happen after the activity is
	 * recreated. Otherwise it adds a new DropboxSyncHelper with no view.
	 */
	private void ensureDropBoxFragment() {
		if(dropBoxFragment == null) {
			dropBoxFragment = (DropboxFragment) getFragmentManager().findFragmentByTag("DropBoxExpFragment");
			if (dropBoxFragment == null) {
				dropBoxFragment = new DropboxSyncHelper();
				getFragmentManager().beginTransaction().add(dropBoxFragment, "DropBoxExpFragment").commit();
				// This forces the add to complete now, so the fragment is attached before the
				// caller invokes an export or import on it in the same call.
				getFragmentManager().executePendingTransactions();
			}
		}
	}

	@Override
	public final void onImportResult(final int count) {
		// The fragment is removed whatever the count; only a count of 0 leads to a reload.
		clearDropBoxFragment();
		// 0 means the download was imported: the screen reloads to show the new values, as after
		// an import from the device.
		if (count == 0) {
			setResult(RESULT_FIRST_USER);
			recreate();
		}
	}
	
	@Override
	public final Activity getActivity() {
		// Gives DropboxHost callers this activity, since the host is the activity itself.
		return this;
	}


}
