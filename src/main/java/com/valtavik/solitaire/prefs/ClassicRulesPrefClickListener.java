/*
 * Starts SolitaireOptionsActivityCompatibility for the classic rules screen when a preference is
 * clicked, passing the screen key and the XML resource to inflate.
 */
package com.valtavik.solitaire.prefs;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.valtavik.solitaire.base.R;

final class ClassicRulesPrefClickListener implements Preference.OnPreferenceClickListener {

    final PreferenceActivity activity;

    ClassicRulesPrefClickListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceClick(Preference preference) {
        Intent i = new Intent(activity.getApplicationContext(),
                SolitaireOptionsActivityCompatibility.class);
        // The same key and layout are used by ClassicRulesClickListener. The click is reported as
        // handled by returning true.
        i.putExtra("subScreen", "rulesClassicPref");
        i.putExtra("subScreenLayout", R.xml.options_rules_classic);

        activity.startActivity(i);
        return true;
    }
}
