/*
 * Options section backed by options_rules_classic, showing the group keyed "rulesClassicPref"
 * under the pref_rules_classic_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsClassicRulesFragment extends BaseOptionsFragment {

    public OptionsClassicRulesFragment() {
        super("rulesClassicPref", R.xml.options_rules_classic);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_classic_cat;
    }
}
