/*
 * Shows the options screen on the older preference API. When the intent carries a "subScreen"
 * extra, it loads only the layout named by "subScreenLayout" and sets up the group under that key.
 * Otherwise it loads the full options layout and attaches a click listener to each section link.
 * On destroy, listeners under the "rootPref" group are cleared through OptionsPrefsUtils.
 */
package com.valtavik.solitaire.prefs;

import android.os.Bundle;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.valtavik.library.common.AbstractPreferenceActivity;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.solitaire.base.R;

public class SolitaireOptionsActivityCompatibility extends AbstractPreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AdsManager.loadState(this);
		
		setTitle(getString(R.string.optionsLabel, getString(R.string.app_name)));

		final Bundle params = getIntent().getExtras();
		// A missing extras bundle is treated like a missing "subScreen" key, so the full screen is
		// shown.
		final String subScreen = params != null ? params.getString("subScreen") : null;
		if(subScreen != null) {
			// The caller must send "subScreenLayout" as a preference XML resource id together with
			// "subScreen", because Bundle.getInt returns 0 when the key is missing.
			addPreferencesFromResource(params.getInt("subScreenLayout"));
			// The subScreen key must name a PreferenceGroup inside that layout; any other
			// preference type fails this cast.
			OptionsPrefsUtils.setupPreferences( this, (PreferenceGroup) findPreference(subScreen) );
		} else {
			// Each link below is looked up by key and cast to PreferenceScreen, so every key must
			// exist in options_compatibility as a PreferenceScreen, or the call throws before the
			// screen is shown.
			addPreferencesFromResource(R.xml.options_compatibility);
			// Listeners for every subscreen link
			((PreferenceScreen) findPreference("rulesClassicPref")).setOnPreferenceClickListener(new ClassicRulesClickListener(this));
			((PreferenceScreen) findPreference("rulesCanfieldPref")).setOnPreferenceClickListener(new CanfieldRulesClickListener(this));
			((PreferenceScreen) findPreference("rulesSpiderPref")).setOnPreferenceClickListener(new SpiderRulesClickListener(this));
			((PreferenceScreen) findPreference("multiPref")).setOnPreferenceClickListener(new MultiClickListener(this));
			((PreferenceScreen) findPreference("rulesFreeCellPref")).setOnPreferenceClickListener(new FreeCellRulesClickListener(this));
			((PreferenceScreen) findPreference("rulesClassicPref")).setOnPreferenceClickListener(new ClassicRulesPrefClickListener(this));
			((PreferenceScreen) findPreference("ihmPref")).setOnPreferenceClickListener(new IhmClickListener(this));
			((PreferenceScreen) findPreference("socialPref")).setOnPreferenceClickListener(new SocialClickListener(this));
			((PreferenceScreen) findPreference("aboutPref")).setOnPreferenceClickListener(new AboutClickListener(this));
			((PreferenceScreen) findPreference("generalPref")).setOnPreferenceClickListener(new GeneralClickListener(this));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		OptionsPrefsUtils.clearListeners((PreferenceGroup)findPreference("rootPref"));
	}

}
