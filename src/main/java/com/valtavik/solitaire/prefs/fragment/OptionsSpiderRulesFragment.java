/*
 * Options section backed by options_rules_spider, showing the group keyed "rulesSpiderPref" under
 * the pref_rules_spider_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsSpiderRulesFragment extends BaseOptionsFragment {

    public OptionsSpiderRulesFragment() {
        super("rulesSpiderPref", R.xml.options_rules_spider);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_spider_cat;
    }
}
