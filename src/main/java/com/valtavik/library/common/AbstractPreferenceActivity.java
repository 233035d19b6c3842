package com.valtavik.library.common;

import android.preference.PreferenceActivity;

/**
 * Common base of the options screens, the one with fragments and the one for older releases.
 */
public abstract class AbstractPreferenceActivity extends PreferenceActivity {
}
