/*
 * Options section backed by options_multi, showing the group keyed "multiPref" under the
 * pref_multi title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsMultiFragment extends BaseOptionsFragment {

    public OptionsMultiFragment() {
        super("multiPref", R.xml.options_multi);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_multi;
    }
}
