/*
 * Options section backed by options_rules_canfield, showing the group keyed "rulesCanfieldPref"
 * under the pref_rules_canfield_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsCanfieldRulesFragment extends BaseOptionsFragment {

    public OptionsCanfieldRulesFragment() {
        super("rulesCanfieldPref", R.xml.options_rules_canfield);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_canfield_cat;
    }
}
