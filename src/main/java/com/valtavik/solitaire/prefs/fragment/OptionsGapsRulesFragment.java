/*
 * Options section backed by options_rules_gaps, showing the group keyed "rulesGapsPref" under the
 * pref_rules_gaps_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsGapsRulesFragment extends BaseOptionsFragment {

    public OptionsGapsRulesFragment() {
        super("rulesGapsPref", R.xml.options_rules_gaps);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_gaps_cat;
    }
}
