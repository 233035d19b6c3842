/*
 * Loads a preference XML resource, finds the group preference named by a key, hands that group and
 * the host activity to OptionsPrefsUtils for setup, and sets the top bar text to the options label
 * followed by the subclass's section title. On destroy it looks the same group up again and clears
 * its listeners. Each subclass supplies the key, the XML resource and the title resource.
 */
package com.valtavik.solitaire.prefs.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.valtavik.library.common.AbstractOptionsActivityWithFragment;
import com.valtavik.library.common.R;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.prefs.SolitaireOptionsActivityWithFragment;

/**
 * Base class for settings views (3.0+ only).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class BaseOptionsFragment extends PreferenceFragment {

    /**
     * Key of the group preference in the XML; it is looked up in both onCreate and onDestroy, so
     * it must name the same group in both.
     */
    private String prefKey;
    private int xmlResId;

    /**
     * One will assume that 'prefKey' is the id of the container/group preference.
     */
    public BaseOptionsFragment(String prefKey, int xmlResId) {
        this.prefKey = prefKey;
        this.xmlResId = xmlResId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must be added before findPreference, or the lookup finds nothing.
        addPreferencesFromResource(xmlResId);
        PreferenceGroup rootScreen = (PreferenceGroup) findPreference(prefKey);

        // If the key is not in the XML, preference setup and the title update are both skipped.
        if (rootScreen == null) {
            return;
        }

        // The host activity must be a SolitaireOptionsActivityWithFragment, or this cast throws.
        OptionsPrefsUtils.setupPreferences((SolitaireOptionsActivityWithFragment) getActivity(), rootScreen);

        // Update the text on the top bar
        AbstractOptionsActivityWithFragment activity = (SolitaireOptionsActivityWithFragment) getActivity();
        int titleResId = getTitleResId();
        TextView view = (TextView) activity.findViewById(R.id.topBarText);
        if (view != null) {
            // The bar text is built as "<options> / <section title>".
            view.setText(activity.getText(R.string.options) + " / " + activity.getText(titleResId));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceGroup rootScreen = (PreferenceGroup) findPreference(prefKey);
        OptionsPrefsUtils.clearListeners(rootScreen);
    }

    /**
     * Subclasses implement to describe header for this fragment level
     */
    protected abstract int getTitleResId();
}
