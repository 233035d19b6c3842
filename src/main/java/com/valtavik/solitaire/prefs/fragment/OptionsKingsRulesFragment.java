/*
 * Options section backed by options_rules_kings, showing the group keyed "rulesKingsPref" under
 * the pref_rules_kings_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsKingsRulesFragment extends BaseOptionsFragment {

    public OptionsKingsRulesFragment() {
        super("rulesKingsPref", R.xml.options_rules_kings);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_kings_cat;
    }
}
