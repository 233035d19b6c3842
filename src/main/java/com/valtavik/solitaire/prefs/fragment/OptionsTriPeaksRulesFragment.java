/*
 * Options section backed by options_rules_tripeaks, showing the group keyed "rulesTriPeaksPref"
 * under the pref_rules_tripeaks_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsTriPeaksRulesFragment extends BaseOptionsFragment {

    public OptionsTriPeaksRulesFragment() {
        super("rulesTriPeaksPref", R.xml.options_rules_tripeaks);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_tripeaks_cat;
    }
}
