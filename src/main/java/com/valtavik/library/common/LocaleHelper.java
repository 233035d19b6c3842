package com.valtavik.library.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The game's language: French or English. getLanguage names the assets folder of help and policy
 * pages ("fr" or "en"); getSavedLocale reads the language chosen in the options (pref "locale").
 */
public final class LocaleHelper {

	/**
	 * "fr" when the current default locale is French, "en" for any other language.
	 */
	public static String getLanguage() {
		return Locale.FRENCH.getLanguage().equals(Locale.getDefault().getLanguage()) ? "fr" : "en";
	}

	public static String getLocaleFolder() {
		return getLanguage();
	}

	public static Locale getLocale(final Context context) {
		return CompatUtils.getLocale(context.getResources().getConfiguration());
	}

	/**
	 * Null when no language was chosen ("-", or any value other than "fr" and "en"), so the device
	 * language applies.
	 */
	public static Locale getSavedLocale(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String saved = prefs.getString("locale", "-");
		if ("fr".equals(saved)) {
			return Locale.FRENCH;
		} else if ("en".equals(saved)) {
			return Locale.ENGLISH;
		}
		return null;
	}
}
