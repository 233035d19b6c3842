/*
 * Options section backed by options_ihm, showing the group keyed "ihmPref" under the pref_ihm_cat
 * title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsIHMFragment extends BaseOptionsFragment {

    public OptionsIHMFragment() {
        super("ihmPref", R.xml.options_ihm);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_ihm_cat;
    }
}
