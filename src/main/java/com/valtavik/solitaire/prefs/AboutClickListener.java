/*
 * Opens the about screen when a preference is clicked, by starting
 * SolitaireOptionsActivityCompatibility with a screen key and the XML resource that lays out that
 * screen.
 */
package com.valtavik.solitaire.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavik.solitaire.base.R;

final class AboutClickListener implements Preference.OnPreferenceClickListener {

    final PreferenceActivity activity;

    AboutClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity.getApplicationContext(),
                SolitaireOptionsActivityCompatibility.class);
        // "aboutPref" is the same key that OptionsPrefsUtils maps to the about fragment and
        // configures in setupPreferences.
        i.putExtra("subScreen", "aboutPref");
        i.putExtra("subScreenLayout", R.xml.options_about);

        activity.startActivity(i);
        return true;
    }
}
