package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsKingsRulesFragment extends BaseOptionsFragment {

    /**
     * This fragment shares its group key with the Canfield fragment but loads its own XML.
     */
    public OptionsKingsRulesFragment() {
        super("rulesCanfieldPref", R.xml.options_rules_kings);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_rules_kings_cat;
    }
}
