/*
 * Opens the general settings screen on a preference click, by starting
 * SolitaireOptionsActivityCompatibility with the screen key and its XML layout as two extras.
 */
package com.valtavik.solitaire.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavik.solitaire.base.R;

final class GeneralClickListener implements Preference.OnPreferenceClickListener {

    final PreferenceActivity activity;

    GeneralClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity.getApplicationContext(),
                SolitaireOptionsActivityCompatibility.class);
        // "generalPref" shares its setup branch in OptionsPrefsUtils.setupPreferences with
        // "rootPref". The click is reported as handled.
        i.putExtra("subScreen", "generalPref");
        i.putExtra("subScreenLayout", R.xml.options_general);
        activity.startActivity(i);
        return true;
    }
}
