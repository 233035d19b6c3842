/*
 * Options section backed by options_rules_freecell, showing the group keyed "rulesFreeCellPref"
 * under the pref_rules_freecell_cat title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsFreeCellRulesFragment extends BaseOptionsFragment {

    public OptionsFreeCellRulesFragment() {
        super("rulesFreeCellPref", R.xml.options_rules_freecell);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_freecell_cat;
    }
}
