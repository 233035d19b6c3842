/*
 * Options section backed by options_rules_pyramid, showing the group keyed "rulesPyramidPref"
 * under the pref_rules_pyramid_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsPyramidRulesFragment extends BaseOptionsFragment {

    public OptionsPyramidRulesFragment() {
        super("rulesPyramidPref", R.xml.options_rules_pyramid);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_pyramid_cat;
    }
}
