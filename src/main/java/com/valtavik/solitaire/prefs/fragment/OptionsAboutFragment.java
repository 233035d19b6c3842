/*
 * Options section backed by options_about, showing the group keyed "aboutPref" under the
 * pref_about title.
 */
package com.valtavik.solitaire.prefs.fragment;

import com.valtavik.solitaire.base.R;

public class OptionsAboutFragment extends BaseOptionsFragment {

    public OptionsAboutFragment() {
        super("aboutPref", R.xml.options_about);
    }

    @Override
    protected final int getTitleResId() {
        return R.string.pref_about;
    }
}
