/*
 * Base activity for the solitaire screens, linking the Android lifecycle to the shared application
 * object, the ad manager, a local battle broadcast receiver and the user's language, fullscreen
 * and orientation settings. onCreate builds the receiver and starts application services and ads.
 * onStart registers the receiver and applies the locale and window flags; onStop unregisters it,
 * drops the cached preferences and closes the stats database in the background. Preferences are
 * read through one lazily cached SharedPreferences, and the save and stats databases are created
 * on demand under the activity's lock. Permission and activity results go to their helpers before
 * the default handling.
 */
package com.valtavik.solitaire;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.valtavik.library.common.AbstractGameActivity;
import com.valtavik.library.common.AppUtils;
import com.valtavik.library.common.TaskExecutor;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.settings.AppSettings;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.battlemode.BroadCastBattleReceiver;
import com.valtavik.solitaire.database.SolitaireSaveStore;
import com.valtavik.solitaire.prefs.OptionsPrefsUtils;
import com.valtavik.solitaire.social.PlayGamesSocialHelper;
import com.valtavik.solitaire.stats.GameStats;
import com.valtavik.solitaire.stats.SolitaireStatsActivity;
import com.valtavik.solitaire.util.ReportUtils;

import java.util.Locale;

public class AbstractSolitaireActivity extends AbstractGameActivity {
    
    /**
     * Save database helper, rebuilt by getDbHelper when missing or closed and released by
     * closeDbHelper.
     */
    private SolitaireSaveStore dbHelper;
    /**
     * Stats database helper, created on demand by getStatsHelper and released by closeStatsHelper
     * at each onStop.
     */
    private GameStats statsDbHelper;
    /**
     * Cached default preferences; null until first read.
     */
    private SharedPreferences prefs;
    /**
     * Receiver for local "BattleData" broadcasts, registered in onStart and unregistered in
     * onStop.
     */
    private BroadCastBattleReceiver battleReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No more title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove the background
        getWindow().setBackgroundDrawable(null);
        
        // A wrong application class is only logged, so the problem shows up in reports without
        // stopping the activity.
        if (!(getApplicationContext() instanceof AbstractSolitaireApplication)) {
            AppUtils.logException(new Exception("[SILENT] Not the right app class (should be AbstractSolitaireApp) : " 
                    + (getApplicationContext() == null ? "null" : getApplicationContext().getClass())));
        }
        
        // Built once per instance, so each start/stop pair registers and unregisters the same
        // object.
        this.battleReceiver = new BroadCastBattleReceiver(this);
        
        // With a wrong application class the cast throws ClassCastException, which lands in this
        // catch, so start-up still reaches the ad manager calls.
        try {
            ((AbstractSolitaireApplication) super.getApplicationContext()).initServices();
        } catch (Exception e) {
            Log.w("AbsPresActivity", "Cannot init app ads", e);
            AppUtils.logException(new Exception("[SILENT] Cannot init app ads", e));
        }
        AdsManager.loadState(this);
        AdsManager.onCreate(this);
    }
    
    /**
     * Version changes need no handling at this level; subclasses may override it.
     */
    @Override
    protected void handleVersion(boolean upgrade) {
    }
    
    @Override
    protected final String getFacebookUrl() {
        return "https://www.facebook.com/examplepage";
    }
    
    @Override
    protected final String getGooglePlusUrl() {
        return "https://plus.google.com/b/000000000000000000000/000000000000000000000/about?gmbpt=true&hl=fr";
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        getSettings().pause();
        AdsManager.onPause(this);
        AdsManager.moveAdsActivity(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdsManager.onDestroy(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        AdsManager.onResume(this);
        getSettings().resume();
    }
    
    @Override
    public void restartActivity() {
        // Ad refresh timing starts over for the restarted activity.
        AdsManager.resetRefreshTime();
        super.restartActivity();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Registering here and unregistering in onStop limits battle data to the time the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.battleReceiver, new IntentFilter("BattleData"));
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        
        Configuration config = getBaseContext().getResources().getConfiguration();
        
        // "-" means no language was chosen. Any value other than "fr" or "en" falls back to the
        // device (system) locale.
        String currentLocale = sharedPref.getString("locale", "-");
        Locale locale;
        if ("fr".equals(currentLocale)) {
            locale = Locale.FRENCH;
        }
        else if ("en".equals(currentLocale)) {
            locale = Locale.ENGLISH;
        }
        else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        
        // Only the language is compared, so a stored "fr" leaves an fr_CA configuration as it is
        // and skips updateConfiguration. The null check covers a system configuration that has no
        // locale.
        if (locale != null && !config.locale.getLanguage().equals(locale.getLanguage())) {
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        
        AdsManager.onStart(this);
        // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared before fullscreen
        // is set; the else branch sets it to undo an earlier fullscreen start.
        if (getBooleanPref("fullscreen", false)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        applyOrientationPreference();
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AdsManager.onStop(this);
        // With the cache cleared, getPreferences fetches the preferences again after the next
        // start.
        this.prefs = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.battleReceiver);
        
        // true sends the close to the application's executor instead of running it on the main
        // thread.
        closeStatsHelper(true);
    }
    
    /**
     * With release true the close runs as a GameStats.CloseDbTask on the application's executor,
     * and a failure to queue it is only logged; with false closeWithHelper runs at once on the
     * calling thread. Either way the field is cleared, so the next getStatsHelper builds a new
     * helper. Does nothing when no helper is held.
     */
    protected final void closeStatsHelper(boolean release) {
        if (statsDbHelper != null) {
            if (release) {
                try {
                    TaskExecutor.executeOnExecutor(((AbstractSolitaireApplication) super.getApplicationContext()).getExecutor(), new GameStats.CloseDbTask(statsDbHelper));
                }
                catch (Exception e) {
                    Log.e("AbsPresActivity", "Cannot execute close db helper", e);
                }
            }
            else {
                statsDbHelper.closeWithHelper();
            }
            statsDbHelper = null;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each handler returns true when it owns the request code; the first that does ends the
        // chain, and only codes nobody claims reach the superclass.
        if (OptionsPrefsUtils.onRequestPermissionsResult(this, requestCode, grantResults)) {
            return;
        }
        if (SolitaireStatsActivity.handlePermissionsResult(this, requestCode, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Always fetches the preferences again and replaces the cache, unlike getPreferences, which
     * reuses it.
     */
    @Override
    public final SharedPreferences reloadPreferences() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return this.prefs;
    }
    
    @Override
    public final SharedPreferences getPreferences() {
        if (this.prefs == null) {
            this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return this.prefs;
    }
    
    public final AbstractSolitaireApplication getSolitaireApplication() {
        return (AbstractSolitaireApplication) super.getApplicationContext();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // false: results reach the Play Games helper only when one already exists; none is created
        // here.
        PlayGamesSocialHelper playGamesHelper = getAchievementHelper(false);
        if (playGamesHelper != null) {
            playGamesHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public final boolean getBooleanPref(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    @Override
    public final String getStringPref(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    /**
     * getInt throws ClassCastException when the key holds another type; that, a missing key and
     * any other failure all give 0.
     */
    @Override
    public final int getIntPref(String key) {
        try {
            return getPreferences().getInt(key, 0);
        } 
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * -1 for a missing key, a value of another type or any other failure.
     */
    @Override
    public final long getLongPref(String key) {
        try {
            return getPreferences().getLong(key, -1);
        } 
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * apply writes to disk asynchronously, but readers of the same SharedPreferences see the new
     * value at once.
     */
    @Override
    public final void putIntPref(String key, int value) {
        SharedPreferences.Editor e = getPreferences().edit(); 
        e.putInt(key, value); 
        e.apply();
    }

    @Override
    public final void putLongPref(String key, long value) {
        SharedPreferences.Editor e = getPreferences().edit(); 
        e.putLong(key, value); 
        e.apply();
    }

    @Override
    public final void putBooleanPref(String key, boolean value) {
        SharedPreferences.Editor e = getPreferences().edit(); 
        e.putBoolean(key, value); 
        e.apply();
    }

    @Override
    public final void putStringPref(String key, String value) {
        SharedPreferences.Editor e = getPreferences().edit();
        e.putString(key, value); 
        e.apply();
    }
    
    public final AppSettings getSettings() {
        return ((AbstractSolitaireApplication) super.getApplicationContext()).getSettings();
    }
    
    @Override
    public final String getStoreUrl() {
        return AppUtils.getPlayStoreUrl(this);
    }
    
    /**
     * Returns an open helper: a new one is built when none exists or its database was closed, and
     * open is called on every request, also for a reused helper. Shares the activity lock with
     * closeDbHelper and getStatsHelper.
     */
    public synchronized final SolitaireSaveStore getDbHelper() {
        if (dbHelper == null || dbHelper.isDatabaseClosed()) {
            dbHelper = new SolitaireSaveStore(this);
        }
        
        dbHelper.open();
        
        return dbHelper;
    }
    
    /**
     * Closes and forgets the helper so the next getDbHelper builds a new one; does nothing when
     * none is held.
     */
    public synchronized final void closeDbHelper() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }
    
    /**
     * Creates the stats helper lazily; it is not opened here and is released by closeStatsHelper.
     */
    public synchronized final GameStats getStatsHelper() {
        if (statsDbHelper == null) {
            statsDbHelper = new GameStats(this);
        }
        return statsDbHelper;
    }
    
    /**
     * The title text is a debug report written by ReportUtils into a buffer that starts at 1000
     * characters.
     */
    @Override
    public final CharSequence getTitleText() {
        StringBuilder text = new StringBuilder(1000);
        ReportUtils.appendDebugReport(this, text);
        return text;
    }
    
    public final PlayGamesSocialHelper getOrCreateAchievementHelper() {
        return getAchievementHelper(true);
    }
    
    /**
     * The helper lives on the application, so all activities share one instance. With create true
     * a missing helper is built for this activity; the result can still be null when that
     * construction fails.
     */
    public final PlayGamesSocialHelper getAchievementHelper(boolean create) {
        if (((AbstractSolitaireApplication) super.getApplicationContext()).getAchievements() == null && create) {
            ((AbstractSolitaireApplication) super.getApplicationContext()).attachAchievements(this);
        }
        return ((AbstractSolitaireApplication) super.getApplicationContext()).getAchievements();
    }
    
    /**
     * Battle hooks are left empty here for subclasses to override.
     */
    public void onBattleStart() {
        
    }
    
    public void onBattleEnd() {
        
    }
    
    public void onBattleEvent(int state) {
    }
    
    /**
     * Shows a short toast for each received battle game unless battleShouldNotifyIngame is false;
     * it defaults to true.
     */
    public void onBattleGameReceived(String data) {
        if (this.getBooleanPref("battleShouldNotifyIngame", true)) {
            Toast.makeText(this, R.string.newGameNotificationOut, Toast.LENGTH_SHORT).show();
        }
    }
}
