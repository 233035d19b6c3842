/*
 * Static helpers that attach click and change listeners to an options preference screen.
 * setupPreferences removes ad-related entries when AdsManager reports no ads, and links the store
 * pages, the privacy policy dialog and the ad consent flow. It also hides a debug category until
 * taps on the creator entry unlock it. setupGdrivePreferences enables the three sync entries only
 * when the activity can supply result handlers. The tap counter is static state shared by every
 * screen and reset each time setupPreferences runs.
 */
package com.valtavik.library.common.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.library.ResultHandlerProvider;
import com.valtavik.library.common.AbstractPreferenceActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.R;
import com.valtavik.library.common.ads.AdConsentCallbacks;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.library.view.WebViewDialog;

public final class OptionsPrefs {
	/**
	 * Taps 1 and 2 do nothing, tap 3 shows the unlock toast and saves showDebugPrefs, and later
	 * taps no longer match.
	 */
	public static int debugTapCount = 0;


	/**
	 * Maps the stored useNPA value to a summary: "0" gives personalized, "1" gives
	 * non-personalized, and anything else, including the "-1" default for a missing key, gives
	 * unknown. Callers only invoke it while the consent entry is still in the group.
	 */
	private static void refreshConsentSummary(final PreferenceGroup group) {
		Preference consentPref = group.findPreference("changeAdsUserConsent");
		String consentValue = consentPref.getSharedPreferences().getString("useNPA", "-1");
		if("0".equals(consentValue)) {
			consentPref.setSummary(R.string.adUserConsentPersonalized);
		} else if("1".equals(consentValue)) {
			consentPref.setSummary(R.string.adUserConsentNonPersonalized);
		} else {
			consentPref.setSummary(R.string.adUserConsentUnknown);
		}
	}

	
	public static void setupPreferences(final Activity activity, final PreferenceGroup group) {
		Preference buyTheFullPref = group.findPreference("buyTheFull");

		// Removing the consent entry here is why findPreference returns null for it further down.
		if(!AdsManager.hasAds()) {
			group.removePreference(group.findPreference("changeAdsUserConsent"));
			group.removePreference(group.findPreference("IsVideoLessInt"));
		}

		// Only with ads are these entries explicitly enabled; each click opens the matching store
		// URL in a new task.
		if(AdsManager.hasAds()) {
			buyTheFullPref.setEnabled(true);
			buyTheFullPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getAdlessMarketUrl(activity)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);

					return true;
				}
			});
			
			Preference noteTheApp = group.findPreference("noteTheGame");
			noteTheApp.setEnabled(true);
			noteTheApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getPlayStoreUrl(activity)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);

					return true;
				}
			});
		}

		Preference consentPref = group.findPreference("changeAdsUserConsent");
		// the consent preference has been removed when there are no ads
		if (consentPref != null) {
			consentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					// Whichever of the three outcomes the consent flow reports, the summary is
					// simply re-read from the stored useNPA value.
					AdsManager.checkConsent(activity, new AdConsentCallbacks() {

						@Override
						public void useAdFreeVersion() {
							refreshConsentSummary(group);
							
						}

						@Override
						public void useNPA() {
							refreshConsentSummary(group);
						}

						@Override
						public void dontUseNPA() {
							refreshConsentSummary(group);
						}
					}, false, true);
					return true;
				}
			});
			// Set the summary immediately so it shows the current choice before any click.
			refreshConsentSummary(group);
		}
		
		Preference policyPref = group.findPreference("privacyPolicy");
		policyPref.setEnabled(true);
		policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The policy URL depends on the current app language and opens in a fullscreen web
				// dialog titled with the policy label.
				String locale = LocaleHelper.getLanguage();
		        WebViewDialog dialog = new WebViewDialog(activity, AppUtils.getPolicyUrl(locale),  ViewUtils.getFullscreenTheme(false), true, activity.getString(R.string.pref_privacyPolicy));
		        dialog.show();

				return true;
			}
		});

		Preference noteTheGame = group.findPreference("noteTheGame");
		noteTheGame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getPlayStoreUrl(activity)));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);

				return true;
			}
		});

		debugTapCount = 0;
	
		// A missing or wrongly typed preference anywhere in the debug setup is logged, and the
		// entries already configured above stay as they are.
		try {
			final SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

			// The unlock flag is only read here, so it takes effect the next time the screen is
			// set up, which is why the toast asks for a relaunch.
			if(!defaultPreferences.getBoolean("showDebugPrefs", false)) {
				group.removePreference(group.findPreference("debugCategory"));

				Preference creatorPref = group.findPreference("creator");
				creatorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						debugTapCount++;

						if (debugTapCount == 3) {
							Toast.makeText(activity, "Debug unlocked, relaunch options", Toast.LENGTH_SHORT).show();

							SharedPreferences.Editor editor = defaultPreferences.edit();
							editor.putBoolean("showDebugPrefs", true);
							editor.apply();
						}

						return true;
					}
				});

			} else {
				if(!AdsManager.hasAds()) {
					group.removePreference(group.findPreference("forcedAdSystem"));
					
				} else {
					// The summary shows the selected entry label: first from getEntry, then on
					// each change by index lookup. For example, a value at index 2 shows
					// entries[2], while an unknown value (index -1) leaves the summary unchanged.
					final ListPreference preference = (ListPreference)group.findPreference("forcedAdSystem");
					preference.setSummary(preference.getEntry());

					preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						public boolean onPreferenceChange(Preference preference2, Object value) {
							int index = preference.findIndexOfValue((String)value);
							if(index != -1 && index < preference.getEntries().length) {
								preference.setSummary(preference.getEntries()[index]);
							}
							
							// Returning true lets the preference store the new value.
							return true;
						}
					});
				}
			}
		} catch (Exception e) {
			Log.d("Options", "Cannot init about prefs fragment", e);
		}
	}

	
	
	
	/**
	 * With a ResultHandlerProvider activity, each click asks for a new handler and calls sign-out,
	 * sync or clean on it; otherwise all three entries are shown disabled.
	 */
	public static void setupGdrivePreferences(final AbstractPreferenceActivity activity, PreferenceGroup preferenceGroup) {
		Preference initGdrivePref = preferenceGroup.findPreference("initGDriveConnection");
		Preference syncGdrivePref = preferenceGroup.findPreference("syncGdrive");
		Preference cleanGdrivePref = preferenceGroup.findPreference("cleanGdriveFiles");
		
		if(activity instanceof ResultHandlerProvider) {
			
			initGdrivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((ResultHandlerProvider)activity).newResultHandler().signOut(activity);
					return true;
				}
			});
			
			syncGdrivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((ResultHandlerProvider)activity).newResultHandler().startSync();
					return true;
				}
			});
			
			cleanGdrivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((ResultHandlerProvider)activity).newResultHandler().startClean();
					return true;
				}
			});
			
			initGdrivePref.setEnabled(true);
			syncGdrivePref.setEnabled(true);
			cleanGdrivePref.setEnabled(true);
		
		} else {
			initGdrivePref.setEnabled(false);
			syncGdrivePref.setEnabled(false);
			cleanGdrivePref.setEnabled(false);
		}
	}
}
