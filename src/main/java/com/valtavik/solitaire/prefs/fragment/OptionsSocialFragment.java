/*
 * Options section backed by options_social, showing the group keyed "socialPref" under the
 * pref_social_gaming title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsSocialFragment extends BaseOptionsFragment {

    public OptionsSocialFragment() {
        super("socialPref", R.xml.options_social);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_social_gaming;
    }
}
