/*
 * Static readers of boolean debug flags kept in the default shared preferences. A null context,
 * missing preferences or an unset key all read as false.
 */
package com.valtavik.library.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class DebugFlags {

    public static boolean isDebugEvents(Context ctx) {
        return readDebugFlag(ctx, PREF_DEBUG_EVENTS);
    }

    /**
     * Debug mode is on once the debug options were unlocked (three taps on "creator").
     */
    public static boolean isDebugMode(Context ctx) {
        return readDebugFlag(ctx, PREF_DEBUG_MODE);
    }

    public static boolean isDebugAds(Context ctx) {
        return readDebugFlag(ctx, PREF_DEBUG_ADS);
    }

    /**
     * All three flag readers go through this method, so its null checks apply to each of them.
     */
    private static boolean readDebugFlag(Context ctx, String pref) {
        if (ctx == null) {
            return false;
        }
        SharedPreferences commonPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (commonPrefs == null) {
            return false;
        }
        return commonPrefs.getBoolean(pref, false);
    }

    public static final String PREF_DEBUG_EVENTS = "debugEvents";
    public static final String PREF_DEBUG_ADS = "debugAds";
    /**
     * The debug mode flag is stored under this key rather than one matching its own name.
     */
    public static final String PREF_DEBUG_MODE = "showDebugPrefs";
}
