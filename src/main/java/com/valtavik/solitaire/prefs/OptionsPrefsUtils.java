/*
 * Static helpers behind the solitaire settings screens. openOptions and openOptionsScreen start
 * the options activity, optionally jumping straight to one fragment chosen by a screen key.
 * setupPreferences is then called with a preference group and, going by that group's key, fills in
 * summaries, removes preferences that do not apply and attaches click and change listeners. Export
 * and import copy the default shared preferences to and from an XML file on external storage. On
 * API 23 and up they first ask for storage permission and resume through
 * onRequestPermissionsResult once it is granted. restartActivity and clearListeners support the
 * screens after locale changes, imports and teardown.
 */
package com.valtavik.solitaire.prefs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valtavik.library.common.AbstractPreferenceActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.LocaleHelper;
import com.valtavik.library.common.prefs.OptionsPrefs;
import com.valtavik.library.common.prefs.PreferenceFileXMLHandler;
import com.valtavik.library.common.prefs.PrefsXmlExporter;
import com.valtavik.library.view.ButtonDialog;
import com.valtavik.library.view.HtmlDialog;
import com.valtavik.library.view.ViewUtils;
import com.valtavik.solitaire.AbstractSolitaireApplication;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.SolitaireBattleActivity;
import com.valtavik.solitaire.prefs.fragment.OptionsAboutFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsCanfieldRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsClassicRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsFreeCellRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsGapsRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsGeneralFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsIHMFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsKingsRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsMultiFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsPyramidRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsSocialFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsSpiderRulesFragment;
import com.valtavik.solitaire.prefs.fragment.OptionsTriPeaksRulesFragment;
import com.valtavik.solitaire.social.PlayGamesSocialHelper;
import com.valtavik.solitaire.util.ReportUtils;
import com.valtavik.solitaire.util.SolitaireIoUtils;
import com.valtavik.solitaire.view.dialog.DialogContentBuilder;
import com.valtavik.solitaire.view.dialog.prefs.ExportPrefsDialog;
import com.valtavik.solitaire.view.dialog.prefs.ImportPrefsDialog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * Holds only static methods. Each screen key handled here must equal the key of the preference
 * group in that screen's XML, or setupPreferences leaves the group untouched.
 */
@SuppressLint("CommitPrefEdits")
public final class OptionsPrefsUtils {

    /**
     * Opens the options activity at its top level: with no fragment given, no extras are added to
     * the intent.
     */
    public static void openOptions(Activity activity) {
        openOptionsScreen(activity, null, null);
    }

    /**
     * Starts SolitaireOptionsActivityWithFragment for a result with request code 100, so the
     * caller's onActivityResult receives the result code the screens set. subFragment is sent as
     * "originExtra" only when fragment is also given; a subFragment on its own is dropped.
     */
    public static void openOptionsScreen(Activity activity, String fragment, String subFragment) {

        Intent i = new Intent(activity, SolitaireOptionsActivityWithFragment.class);
        if (fragment != null) {
            putFragmentExtra(i, fragment);
            if (subFragment != null) {
                i.putExtra("originExtra", subFragment);
            }
        }
        activity.startActivityForResult(i, 100);
    }

    /**
     * Stores the fragment class name under ":android:show_fragment", the extra PreferenceActivity
     * reads to open one fragment directly instead of its header list.
     */
    @TargetApi(11)
    private static void putFragmentExtra(Intent i, String fragment) {
        i.putExtra(":android:show_fragment", getFragmentClassName(fragment));
    }

    /**
     * Maps a screen key to the fully qualified class name of its fragment; equals is called on the
     * constants, so a null key is allowed. Any other key, "rootPref" included, returns null.
     * Example: "rulesGapsPref" gives the name of OptionsGapsRulesFragment.
     */
    private static String getFragmentClassName(String fragment) {
        if ("rulesClassicPref".equals(fragment)) {
            return OptionsClassicRulesFragment.class.getName();
        } else if ("rulesSpiderPref".equals(fragment)) {
            return OptionsSpiderRulesFragment.class.getName();
        } else if ("rulesFreeCellPref".equals(fragment)) {
            return OptionsFreeCellRulesFragment.class.getName();
        } else if ("rulesCanfieldPref".equals(fragment)) {
            return OptionsCanfieldRulesFragment.class.getName();
        } else if ("rulesTriPeaksPref".equals(fragment)) {
            return OptionsTriPeaksRulesFragment.class.getName();
        } else if ("rulesPyramidPref".equals(fragment)) {
            return OptionsPyramidRulesFragment.class.getName();
        } else if ("rulesKingsPref".equals(fragment)) {
            return OptionsKingsRulesFragment.class.getName();
        } else if ("socialPref".equals(fragment)) {
            return OptionsSocialFragment.class.getName();
        } else if ("ihmPref".equals(fragment)) {
            return OptionsIHMFragment.class.getName();
        } else if ("aboutPref".equals(fragment)) {
            return OptionsAboutFragment.class.getName();
        } else if ("generalPref".equals(fragment)) {
            return OptionsGeneralFragment.class.getName();
        } else if ("multiPref".equals(fragment)) {
            return OptionsMultiFragment.class.getName();
        } else if ("rulesGapsPref".equals(fragment)) {
            return OptionsGapsRulesFragment.class.getName();
        }
        return null;
    }

    /**
     * Configures one preference group after it is inflated, choosing a branch by the group's key;
     * an unknown key changes nothing. Each branch looks preferences up by key and casts them to
     * the expected type, so the group's XML must contain those keys with those types. The common
     * pattern shows a ListPreference's current entry as its summary and then keeps it current
     * through updateSummaryOnChange.
     */
    public static void setupPreferences(final AbstractPreferenceActivity activity, final PreferenceGroup parent) {
        if ("rulesClassicPref".equals(parent.getKey())) {
            // Rules screens drop their "rulesAdvertisement" entry only when the application is an
            // AbstractSolitaireApplication whose hasAds() is false; any other application class
            // keeps it. The same check repeats in every rules branch.
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            // Number of cards
            final ListPreference cardNumPref = (ListPreference) parent.findPreference("cardNumPref_");
            // getEntry() returns the label paired with the stored value, so the summary shows what
            // the user picked rather than the raw value string.
            cardNumPref.setSummary(cardNumPref.getEntry());
            updateSummaryOnChange(cardNumPref);

            //Max pack finished
            final ListPreference maxPackFinished = (ListPreference) parent.findPreference("maxPackFinished");
            maxPackFinished.setSummary(maxPackFinished.getEntry());
            updateSummaryOnChange(maxPackFinished);
        } else if ("rulesSpiderPref".equals(parent.getKey())) {
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            // number of suits
            final ListPreference suitsNumPref = (ListPreference) parent.findPreference("suitsNumPref_");
            suitsNumPref.setSummary(suitsNumPref.getEntry());
            updateSummaryOnChange(suitsNumPref);
        } else if ("rulesFreeCellPref".equals(parent.getKey())) {
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            // Number of temp slot
            final ListPreference maxTempSlot = (ListPreference) parent.findPreference("tempSlotNum");
            maxTempSlot.setSummary(maxTempSlot.getEntry());
            updateSummaryOnChange(maxTempSlot);
        } else if ("rulesPyramidPref".equals(parent.getKey())) {
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            final ListPreference cardNumPref = (ListPreference) parent.findPreference("pyramidCardNumPref_");
            cardNumPref.setSummary(cardNumPref.getEntry());
            updateSummaryOnChange(cardNumPref);

            //Max pack finished
            final ListPreference maxPackFinished = (ListPreference) parent.findPreference("pyramidMaxPackFinished");
            maxPackFinished.setSummary(maxPackFinished.getEntry());
            updateSummaryOnChange(maxPackFinished);
        } else if ("rulesTriPeaksPref".equals(parent.getKey())) {
            // TriPeaks rules only need the advertisement removal; no summaries are managed for
            // this group.
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
        } else if ("rulesKingsPref".equals(parent.getKey())) {
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            final ListPreference cardNumPref = (ListPreference) parent.findPreference("kingsCardNumPref_");
            cardNumPref.setSummary(cardNumPref.getEntry());
            updateSummaryOnChange(cardNumPref);

            //Max pack finished
            final ListPreference maxPackFinished = (ListPreference) parent.findPreference("kingsMaxPackFinished");
            maxPackFinished.setSummary(maxPackFinished.getEntry());
            updateSummaryOnChange(maxPackFinished);
        } else if ("rulesGapsPref".equals(parent.getKey())) {
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            final CheckBoxPreference beforeAfterPref = (CheckBoxPreference) parent.findPreference("gapsBeforeAfter");
            // A checkbox has no entry label, so its summary is chosen between two string resources
            // by the checked state, both now and on every later change.
            beforeAfterPref.setSummary(beforeAfterPref.isChecked() ? R.string.pref_rule_beforeAfter_enabled_sum : R.string.pref_rule_beforeAfter_disabled_sum);
            beforeAfterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the Boolean the checkbox is about to store; isChecked() would
                    // still give the old state here, because change listeners run before the value
                    // is saved.
                    preference.setSummary((Boolean) newValue ? R.string.pref_rule_beforeAfter_enabled_sum : R.string.pref_rule_beforeAfter_disabled_sum);
                    return true;
                }
            });
        } else if ("ihmPref".equals(parent.getKey())) {
            final Preference fullscreenPref = parent.findPreference("fullscreen");
            fullscreenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(final Preference preference) {
                    // The click only marks the activity result as RESULT_FIRST_USER. The checkbox
                    // still toggles and saves its value, since that happens before the click
                    // listener runs.
                    activity.setResult(Activity.RESULT_FIRST_USER);
                    return true;
                }
            });

            // Orientation
            final ListPreference orientationPref = (ListPreference) parent.findPreference("orientation");
            orientationPref.setSummary(orientationPref.getEntry());
            updateSummaryOnChange(orientationPref);

            // localizedCards
            final ListPreference localizedCardsList = (ListPreference) parent.findPreference("localizedCards");
            localizedCardsList.setSummary(localizedCardsList.getEntry());
            updateSummaryOnChange(localizedCardsList);

            //btCards
            final ListPreference btCardsList = (ListPreference) parent.findPreference("btCards");
            btCardsList.setSummary(btCardsList.getEntry());
            updateSummaryOnChange(btCardsList);

            // cardBackTheme
            final ListPreference cardBackTheme = (ListPreference) parent.findPreference("cardBackTheme");
            cardBackTheme.setSummary(cardBackTheme.getEntry());
            updateSummaryOnChange(cardBackTheme);

            // tableBackTheme
            final ListPreference tableBackTheme = (ListPreference) parent.findPreference("tableBackTheme");
            tableBackTheme.setSummary(tableBackTheme.getEntry());
            updateSummaryOnChange(tableBackTheme);

            // showAnimations
            final CheckBoxPreference showAnimations = (CheckBoxPreference) parent.findPreference("showAnimations");
            // The six dependent animation preferences start enabled or disabled to match the
            // stored checkbox; the change listener then follows the value about to be stored,
            // since isChecked() is not yet updated there.
            setAnimationsEnabled(parent, showAnimations.isChecked());
            showAnimations.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setAnimationsEnabled(parent, (Boolean) newValue);
                    return true;
                }
            });

            // SpiderDealAnim
            final ListPreference spiderDealAnim = (ListPreference) parent.findPreference("spiderDealAnim");
            spiderDealAnim.setSummary(spiderDealAnim.getEntry());
            updateSummaryOnChange(spiderDealAnim);

            // SpiderMoveToFinalAnim
            final ListPreference spiderMoveToFinalAnim = (ListPreference) parent.findPreference("spiderMoveToFinalAnim");
            spiderMoveToFinalAnim.setSummary(spiderMoveToFinalAnim.getEntry());
            updateSummaryOnChange(spiderMoveToFinalAnim);
        } else if ("rulesCanfieldPref".equals(parent.getKey())) {
            if (activity.getApplicationContext() instanceof AbstractSolitaireApplication && !((AbstractSolitaireApplication) activity.getApplicationContext()).hasAds()) {
                parent.removePreference(parent.findPreference("rulesAdvertisement"));
            }
            // Number of cards
            final ListPreference cardNumPref = (ListPreference) parent.findPreference("canfieldCardNumPref_");
            cardNumPref.setSummary(cardNumPref.getEntry());
            updateSummaryOnChange(cardNumPref);

            //Max pack finished
            final ListPreference maxPackFinished = (ListPreference) parent.findPreference("canfieldMaxPackFinished");
            maxPackFinished.setSummary(maxPackFinished.getEntry());
            updateSummaryOnChange(maxPackFinished);
        } else if ("socialPref".equals(parent.getKey())) {
            // All eight social preferences are looked up before the branch so the listeners below
            // can capture them as final locals.
            final Preference leaderboardPref = parent.findPreference("disableLeaderboard");
            final Preference achievementPref = parent.findPreference("disableAchievement");
            final CheckBoxPreference shouldUseAccount = (CheckBoxPreference) parent.findPreference("shouldUseGoogleAccount");
            final Preference debugData = parent.findPreference("debugSocial");
            final Preference fixAchievementPref = parent.findPreference("fixAchievements");
            final Preference sendDebugDataPref = parent.findPreference("sendDebugData");
            final ListPreference topScoreNum = (ListPreference) parent.findPreference("topScoreNumber");
            final Preference showPlayerIcons = parent.findPreference("showPlayerIcons");

            // When PlayGamesSocialHelper.isAvailable is false, the account-related preferences are
            // removed and the "socialDisabledPlaceHolder" stays; otherwise the placeholder goes
            // and the remaining preferences are wired up.
            if (!PlayGamesSocialHelper.isAvailable(activity)) {
                parent.removePreference(shouldUseAccount);
                parent.removePreference(leaderboardPref);
                parent.removePreference(achievementPref);
                parent.removePreference(debugData);
                parent.removePreference(showPlayerIcons);
                parent.removePreference(topScoreNum);
                // This removal is guarded on its own, so a failure here only logs a warning and
                // keeps the removals already done.
                try {
                    parent.removePreference(parent.findPreference("askShouldUseGoogleAccount"));
                } catch (Exception e) {
                    Log.w("PresOptionsUtils", "Cannot remove preferences from social");
                }
            } else {
                parent.removePreference(parent.findPreference("socialDisabledPlaceHolder"));
                // For a CheckBoxPreference the checked state flips before the click listener runs,
                // so isChecked() here already gives the new value, and the six dependent
                // preferences follow it.
                shouldUseAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pPreference) {
                        CheckBoxPreference cPref = (CheckBoxPreference) pPreference;
                        fixAchievementPref.setEnabled(cPref.isChecked());
                        leaderboardPref.setEnabled(cPref.isChecked());
                        achievementPref.setEnabled(cPref.isChecked());
                        sendDebugDataPref.setEnabled(cPref.isChecked());
                        showPlayerIcons.setEnabled(cPref.isChecked());
                        topScoreNum.setEnabled(cPref.isChecked());

                        return true;
                    }
                });
                fixAchievementPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The repair runs only after the user confirms in the dialog below. If the
                        // application has no achievements object, a failure toast is shown
                        // instead.
                        final Runnable askPerformClearDatas = new Runnable() {
                            @Override
                            public void run() {
                                if (((AbstractSolitaireApplication) activity.getApplicationContext()).getAchievements() != null) {
                                    ((AbstractSolitaireApplication) activity.getApplicationContext()).getAchievements().fixAchievements();
                                    Toast.makeText(activity, R.string.pref_achievements_fixed, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, R.string.pref_cannot_fix_achievements, Toast.LENGTH_SHORT).show();
                                }
                            }
                        };

                        final ButtonDialog dialog = new ButtonDialog(activity, ViewUtils.getDialogTheme());
                        dialog.setMessage(R.string.pref_ask_clear_achievements);
                        // Not cancelable, so the dialog closes only through its yes or no button;
                        // both buttons cancel it after their work.
                        dialog.setCancelable(false);
                        dialog.setYesButton(R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                askPerformClearDatas.run();
                                dialog.cancel();
                            }
                        });
                        dialog.setNoButton(R.string.no, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();

                        // Returning false reports the click as not handled, leaving any further
                        // default handling of the preference to the framework.
                        return false;
                    }
                });

                sendDebugDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pPreference) {
                        // Without an achievements object no report is built, and the same failure
                        // toast as the repair is shown.
                        if (((AbstractSolitaireApplication) activity.getApplicationContext()).getAchievements() != null) {
                            String debugInput = ((AbstractSolitaireApplication) activity.getApplicationContext()).getAchievements().toString();
                            final Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);

                            theIntent.setType("text/plain");
                            theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "President Andr DEBUG DATA");

                            // The body is a separator, the three social switches read from default
                            // shared preferences with false as default, the achievements'
                            // toString(), another separator, then whatever
                            // ReportUtils.appendDebugReport adds. 2000 is only the builder's
                            // starting capacity.
                            SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                            StringBuilder debug = new StringBuilder(2000);
                            debug.append("\n--\n\n");
                            debug.append("Disable Leaderboard : ").append(mSettings.getBoolean("disableLeaderboard", false)).append("\n");
                            debug.append("Disable Achievements : ").append(mSettings.getBoolean("disableAchievement", false)).append("\n");
                            debug.append("Disable Challenge announces : ").append(mSettings.getBoolean("disableQuestAnnounce", false)).append("\n");
                            debug.append(debugInput);
                            debug.append("\n--\n\n");
                            ReportUtils.appendDebugReport(activity, debug);

                            theIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                            theIntent.putExtra(android.content.Intent.EXTRA_TEXT, (CharSequence) debug);
                            // The send intent carries FLAG_ACTIVITY_NEW_TASK, and createChooser
                            // wraps it so the user picks which app sends the text.
                            theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(Intent.createChooser(theIntent, activity.getString(R.string.pref_debug_send_mail)));
                        } else {
                            Toast.makeText(activity, R.string.pref_cannot_fix_achievements, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });

                // Initial enabled state mirrors the stored account checkbox, the same rule its
                // click listener applies on later clicks.
                fixAchievementPref.setEnabled(shouldUseAccount.isChecked());
                leaderboardPref.setEnabled(shouldUseAccount.isChecked());
                achievementPref.setEnabled(shouldUseAccount.isChecked());
                sendDebugDataPref.setEnabled(shouldUseAccount.isChecked());
                showPlayerIcons.setEnabled(shouldUseAccount.isChecked());
                topScoreNum.setEnabled(shouldUseAccount.isChecked());
            }
        } else if ("multiPref".equals((parent.getKey()))) {
            final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // The "debugMulti" group is removed unless "showDebugPrefs" is true; only when it
            // stays does the local IP text preference get its summary and listener.
            if (!mSettings.getBoolean("showDebugPrefs", false)) {
                parent.removePreference(parent.findPreference("debugMulti"));
            } else {
                final EditTextPreference localIpPref = (EditTextPreference) parent.findPreference("debugLocalIP");
                localIpPref.setSummary(localIpPref.getText());
                // -1 means the new value is shown as is
                final int summaryResId = -1;
                // The summary shows the new text. If setting it throws, the failure is logged and
                // false is returned, which rejects the new value so it is not saved.
                localIpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        try {
                            if (summaryResId != -1) {
                                localIpPref.setSummary(activity.getString(summaryResId, (String) newValue));
                            } else {
                                localIpPref.setSummary((String) newValue);
                            }
                            return true;
                        } catch (Exception e) {
                            Log.w("PresOptionsUtils", "Cannot get summary pref");
                            return false;
                        }
                    }
                });
            }

            final ListPreference topScoreNum = (ListPreference) parent.findPreference("battleTopScoreNum");
            // The summary wraps the selected entry in the pref_topScoreNumber_sum format string.
            // Example: if the chosen value's entry is "10", the summary is that string formatted
            // with "10". A value not found in the list gives index -1, leaves the summary as it
            // was, and is still stored.
            topScoreNum.setSummary(activity.getString(R.string.pref_topScoreNumber_sum, topScoreNum.getEntry()));
            final int pref_topScoreNumber_sum = R.string.pref_topScoreNumber_sum;
            topScoreNum.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int index = topScoreNum.findIndexOfValue((String) newValue);
                    if (index != -1 && index < topScoreNum.getEntries().length) {
                        topScoreNum.setSummary(activity.getString(pref_topScoreNumber_sum, topScoreNum.getEntries()[index]));
                    }
                    return true;
                }
            });

            final Preference clearLoginPref = parent.findPreference("removeBattleConnectionData");
            // The clear-login preference is enabled only when a login is stored, and its summary
            // names it through the currentBattleLogin format; with none stored it is blank and
            // disabled.
            final String lastLogin = mSettings.getString("lastLoginKey", null);
            if (lastLogin != null) {
                clearLoginPref.setEnabled(true);
                clearLoginPref.setSummary(activity.getString(R.string.currentBattleLogin, lastLogin));
            } else {
                clearLoginPref.setSummary("");
                clearLoginPref.setEnabled(false);
            }

            clearLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    // putString with a null value acts as remove, so both the stored login and
                    // password keys are deleted. apply() writes asynchronously; the preference
                    // then disables itself and blanks its summary to match the now-empty state.
                    SharedPreferences.Editor mEdit = mSettings.edit();
                    mEdit.putString("lastLoginKey", null);
                    mEdit.putString("lastPwdKey", null);
                    mEdit.apply();
                    Toast.makeText(activity, R.string.connectionDataRemoved, Toast.LENGTH_SHORT).show();
                    preference.setEnabled(false);
                    preference.setSummary("");

                    return true;
                }
            });

            // changeBattlePassword
            final Preference changeBattlePassword = parent.findPreference("changeBattlePassword");
            changeBattlePassword.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Both account actions open SolitaireBattleActivity and choose its page
                    // through the "SHOW_PAGE" integer extra, 10 here and 13 for account deletion
                    // below.
                    Intent i = new Intent(activity, SolitaireBattleActivity.class);
                    i.putExtra("SHOW_PAGE", 10);
                    activity.startActivity(i);
                    return true;
                }
            });

            // deleteBattleAccount
            final Preference deleteBattleAccount = parent.findPreference("deleteBattleAccount");
            deleteBattleAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(activity, SolitaireBattleActivity.class);
                    i.putExtra("SHOW_PAGE", 13);
                    activity.startActivity(i);
                    return true;
                }
            });

        } else if ("aboutPref".equals((parent.getKey()))) {
            try {
                // The shared library setup runs first and any exception it throws is only logged,
                // so the listeners below are still attached. Being set afterwards, they replace
                // any listener that call put on "sendMail" or "version".
                OptionsPrefs.setupPreferences(activity, parent);
            } catch (Exception e) {
                Log.d("SolOptions", "Cannot setup prefs", e);
            }
            final Preference sendMailPref = parent.findPreference("sendMail");
            sendMailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // The mail body starts empty and is filled only by
                    // ReportUtils.appendDebugReport before AppUtils.sendMail sends it.
                    StringBuilder debug = new StringBuilder(1000);
                    ReportUtils.appendDebugReport(activity, debug);
                    AppUtils.sendMail(activity, debug);
                    return true;
                }
            });
            final Preference versionPref = parent.findPreference("version");
            // Joins version name and code, e.g. name "2.1" and code 45 give the summary
            // "v2.1_B45".
            versionPref.setSummary("v" + ReportUtils.getVersionName(activity) + "_B" + ReportUtils.getVersionCode(activity));
            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    final String version = ReportUtils.getVersionName(activity);
                    // The dialog's HTML content is picked by current language and version name;
                    // the credit text comes from ViewUtils.getCredit(false).
                    final String locale = LocaleHelper.getLanguage();

                    final String title = activity.getString(R.string.versionDialog, version);

                    final String localizedDialogContent = DialogContentBuilder.getVersionContent(locale, version);
                    final String localizedDialogCredit = ViewUtils.getCredit(false);

                    final HtmlDialog dialog = new HtmlDialog(activity, localizedDialogContent, localizedDialogCredit, true, title);
                    dialog.show();
                    return true;
                }
            });
        } else if ("generalPref".equals((parent.getKey())) || "rootPref".equals((parent.getKey()))) {

            // locale
            final ListPreference localePref = (ListPreference) parent.findPreference("locale");
            localePref.setSummary(localePref.getEntry());
            localePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // String.valueOf turns a null value into "null", which lands in the
                    // system-locale branch.
                    String localeString = String.valueOf(newValue);
                    Locale configLocale = null;
                    // "fr" and "en" force that language. Any other value falls back to the device
                    // (system) locale.
                    if ("fr".equals(localeString)) {
                        configLocale = Locale.FRENCH;
                    } else if ("en".equals(localeString)) {
                        configLocale = Locale.ENGLISH;
                    } else {
                        configLocale = Resources.getSystem().getConfiguration().locale;
                    }
                    // The locale is applied both as the JVM default and to the base context's
                    // resources. The activity then restarts so its views are rebuilt with strings
                    // of that locale; returning true lets the choice be saved.
                    Locale.setDefault(configLocale);
                    Configuration config = new Configuration();
                    config.locale = configLocale;
                    activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
                    restartActivity(activity);
                    return true;
                }
            });

            // Help button
            final Preference helpPref = parent.findPreference("help");
            helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    AbstractPreferenceActivity prefActivity = activity;
                    String locale = LocaleHelper.getLanguage();

                    final String title = prefActivity.getString(R.string.helpDialog, prefActivity.getString(R.string.app_name));

                    // The help page path is built from the current language, e.g. language "fr"
                    // loads index.html from the help/fr folder of the app's assets.
                    final HtmlDialog dialog = new HtmlDialog(activity, "file:///android_asset/help/" + locale + "/" + "index.html", ViewUtils.getCredit(true), true, title);
                    dialog.show();
                    return true;
                }
            });

            final Preference exportPrefs = parent.findPreference("exportPrefs");
            // Export and import are enabled unconditionally; each click opens its own dialog, made
            // non-cancelable.
            exportPrefs.setEnabled(true);
            exportPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ButtonDialog dialog = new ExportPrefsDialog(activity);
                    dialog.setCancelable(false);
                    dialog.show();
                    return true;
                }
            });

            final Preference importPrefs = parent.findPreference("importPrefs");
            importPrefs.setEnabled(true);
            importPrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ButtonDialog dialog = new ImportPrefsDialog(activity);
                    dialog.setCancelable(false);
                    dialog.show();
                    return true;
                }
            });

            // setupGdrivePreferences from the shared library finishes the setup of this group.
            OptionsPrefs.setupGdrivePreferences(activity, parent);
        }
    }

    /**
     * On API 23 and up, a missing write permission triggers a request with code 101 and returns at
     * once; onRequestPermissionsResult calls this method again once it is granted. Otherwise the
     * preferences file found by SolitaireIoUtils is copied to a fixed settings.xml path on
     * external storage.
     */
    public static void exportPreferences(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        101);
                return;
            }
        }
        try {
            File prefFile = SolitaireIoUtils.getPreferencesFile(activity);

            try {
                SolitaireIoUtils.exportPrefs(prefFile.getAbsolutePath(), "PresidentAndr/preferences/settings.xml");
            } catch (IOException e) {
                // If the copy fails, the default shared preferences are serialized to XML and
                // written to the same path instead. A null or empty result rethrows the original
                // IOException, which the outer catch only logs, with no toast.
                CharSequence s = PrefsXmlExporter.exportToXml(PreferenceManager.getDefaultSharedPreferences(activity), new String[0]);
                if (s != null && s.length() != 0) {
                    SolitaireIoUtils.writeTextToSd(s, "PresidentAndr/preferences/settings.xml");
                } else {
                    throw e;
                }
            }
            // The success toast follows either the copy or the fallback write.
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.prefs_exported), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("Options", "Cannot export preferences", e);
        }
    }

    /**
     * Reads settings.xml from the same relative path under the external storage directory and
     * merges it through parsePreferencesXml. Without read permission on API 23 and up, it asks
     * with code 102 when a reload is wanted and 103 otherwise, so onRequestPermissionsResult can
     * resume with the same flag.
     */
    public static void importPreferences(Activity activity, boolean requiresReload) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        requiresReload ? 102 : 103);
                return;
            }
        }
        try {
            File sdcardFolder = Environment.getExternalStorageDirectory();
            // An unreadable storage folder or a missing file falls through to the IOException
            // below, so every failure, parse errors included, ends in the same error toast
            // carrying the exception message.
            if (sdcardFolder.canRead()) {
                File prefFile = new File(sdcardFolder, "PresidentAndr/preferences/settings.xml");
                if (prefFile.exists()) {
                    FileReader in = new FileReader(prefFile);
                    try {
                        parsePreferencesXml(activity, in);
                    } finally {
                        // Closing in finally keeps the file from staying open when parsing throws.
                        in.close();
                    }
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.prefs_import_ok), Toast.LENGTH_SHORT).show();
                    if (requiresReload) {
                        // The result is set before restartActivity finishes this instance, so
                        // RESULT_FIRST_USER is in place when it finishes.
                        activity.setResult(Activity.RESULT_FIRST_USER);
                        OptionsPrefsUtils.restartActivity(activity);
                    }
                    return;
                }
            }
            throw new IOException("No pref file to export");
        } catch (Exception e) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.prefs_import_error, e.getMessage()), Toast.LENGTH_SHORT).show();
            Log.e("PresidentPrefs", "Error Importing preferences", e);
        }
    }

    /**
     * Resumes an export or import that was waiting for storage permission. Only the first grant
     * result is checked. Returns true when the permission was granted and the code is 101, 102 or
     * 103; returns false, doing nothing, when it was denied or the code is any other.
     */
    public static boolean onRequestPermissionsResult(Activity activity, final int requestCode, final int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 101:
                    exportPreferences(activity);
                    return true;
                case 103:
                    importPreferences(activity, false);
                    return true;
                case 102:
                    importPreferences(activity, true);
                    return true;
            }
        }
        return false;
    }

    /**
     * Enables or disables the six animation-related preferences together. All six keys must be
     * present in the group, since each lookup result is used without a null check; the
     * showAnimations checkbox in the ihmPref setup drives it.
     */
    static void setAnimationsEnabled(PreferenceGroup parent, boolean enabled) {
        parent.findPreference("animatePackZone").setEnabled(enabled);
        parent.findPreference("AnimateAutoEnd").setEnabled(enabled);
        parent.findPreference("animateOnFinalSlot").setEnabled(enabled);
        parent.findPreference("spiderDealAnim").setEnabled(enabled);
        parent.findPreference("spiderMoveToFinalAnim").setEnabled(enabled);
        parent.findPreference("PyramidAnimateCleanCards").setEnabled(enabled);
    }

    /**
     * Replaces the preference's change listener with one that finds the picked value's position
     * and shows the matching entry as the summary. Example: with values {"1","2"} and entries
     * {"One","Two"}, picking "2" gives index 1 and summary "Two". A value not in the list gives -1
     * and keeps the old summary; true is returned in every case, so the value is always stored.
     */
    private static void updateSummaryOnChange(final ListPreference pref) {
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = pref.findIndexOfValue((String) newValue);
                if (index != -1 && index < pref.getEntries().length) {
                    pref.setSummary(pref.getEntries()[index]);
                }
                return true;
            }
        });
    }


    /**
     * Restart the current activity with its original intent.
     */
    static void restartActivity(Activity activity) {
        // The intent is read before finish() so the restarted activity gets the same extras, such
        // as the fragment to show, and reopens the same screen.
        Intent i = activity.getIntent();
        activity.finish();
        activity.startActivity(i);
    }

    /**
     * Helper function to clear change and click listeners of the version, sendMail and locale preferences
     */
    public static void clearListeners(PreferenceGroup parent) {
        // The listeners that setupPreferences attaches to these three keys capture the activity;
        // setting them to null drops those references.
        clearListenerFor(parent, "version");
        clearListenerFor(parent, "sendMail");
        clearListenerFor(parent, "locale");
    }

    private static void clearListenerFor(PreferenceGroup parent, final String key) {
        // A null group or a key not found in it is skipped without error.
        if (parent == null) {
            return;
        }
        final Preference pref = parent.findPreference(key);
        if (pref != null) {
            pref.setOnPreferenceChangeListener(null);
            pref.setOnPreferenceClickListener(null);
        }
    }

    /**
     * Import saved preferences from an XML reader
     */
    public static void parsePreferencesXml(Activity activity, Reader in) throws Exception {
        // Builds a SAX reader and streams the input into PreferenceFileXMLHandler, created over
        // the default shared preferences. Parse and read errors propagate to the caller;
        // importPreferences catches them and shows its error toast.
        SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // A preferences file never needs external entities
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
            // If the parser does not know or support these features, parsing still goes ahead with
            // its own defaults and only a warning is logged.
            Log.w("PresidentPrefs", "Cannot disable external entities");
        }
        PreferenceFileXMLHandler preferenceReader = new PreferenceFileXMLHandler(
                activity, PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()));
        xr.setContentHandler(preferenceReader);
        // Parsing is synchronous: when parse returns, the handler has received every element of
        // the document.
        xr.parse(new InputSource(in));
    }

}
