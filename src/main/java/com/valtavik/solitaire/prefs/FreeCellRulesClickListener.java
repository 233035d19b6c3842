/*
 * Opens the FreeCell rules screen on a preference click, by starting
 * SolitaireOptionsActivityCompatibility with the screen key and its XML layout as two extras.
 */
package com.valtavik.solitaire.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavik.solitaire.base.R;

final class FreeCellRulesClickListener implements Preference.OnPreferenceClickListener {

    final PreferenceActivity activity;

    FreeCellRulesClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity.getApplicationContext(),
                SolitaireOptionsActivityCompatibility.class);
        // The key matches the "rulesFreeCellPref" branch of OptionsPrefsUtils.setupPreferences.
        // Returning true below marks the click as handled.
        i.putExtra("subScreen", "rulesFreeCellPref");
        i.putExtra("subScreenLayout", R.xml.options_rules_freecell);

        activity.startActivity(i);
        return true;
    }
}
