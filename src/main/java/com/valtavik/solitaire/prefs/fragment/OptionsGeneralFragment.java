/*
 * Options section backed by options_general, showing the group keyed "generalPref" under the
 * pref_general title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsGeneralFragment extends BaseOptionsFragment {

    public OptionsGeneralFragment() {
        super("generalPref", R.xml.options_general);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_general;
    }
}
