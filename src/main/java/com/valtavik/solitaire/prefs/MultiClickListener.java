/*
 * Opens the screen keyed "multiPref" on a preference click, by starting
 * SolitaireOptionsActivityCompatibility with that key and the options_multi layout as extras.
 */
package com.valtavik.solitaire.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavik.solitaire.base.R;

final class MultiClickListener implements Preference.OnPreferenceClickListener {

    final PreferenceActivity activity;

    MultiClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity.getApplicationContext(),
                SolitaireOptionsActivityCompatibility.class);
        // OptionsPrefsUtils.setupPreferences configures this key's battle login and top-score
        // preferences. Returning true marks the click handled.
        i.putExtra("subScreen", "multiPref");
        i.putExtra("subScreenLayout", R.xml.options_multi);

        activity.startActivity(i);
        return true;
    }
}
