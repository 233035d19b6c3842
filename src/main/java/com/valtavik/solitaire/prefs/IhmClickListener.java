/*
 * Opens the screen keyed "ihmPref" on a preference click, by starting
 * SolitaireOptionsActivityCompatibility with that key and the options_ihm layout as extras.
 */
package com.valtavik.solitaire.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavik.solitaire.base.R;

final class IhmClickListener implements Preference.OnPreferenceClickListener {

    final PreferenceActivity activity;

    IhmClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity.getApplicationContext(),
                SolitaireOptionsActivityCompatibility.class);
        // OptionsPrefsUtils.setupPreferences configures this key's display, theme and animation
        // preferences. Returning true marks the click as handled.
        i.putExtra("subScreen", "ihmPref");
        i.putExtra("subScreenLayout", R.xml.options_ihm);

        activity.startActivity(i);
        return true;
    }
}
