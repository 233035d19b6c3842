/*
 * Application base for the solitaire activities: on start it writes preference defaults, turns
 * animations off on a first start on older devices, sets the tracking id and installs a PRNG fix
 * with a seed source. It also holds state that outlives any single activity: the current game
 * controller, a flag marking that a game exists, and one Play Games helper. attachAchievements
 * binds that helper to the calling activity, and detachAchievements disconnects and drops it.
 */
package com.valtavik.solitaire;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtavik.library.common.AbstractGameApplication;
import com.valtavik.library.common.PRNGFixes;
import com.valtavik.library.common.settings.AppSettings;
import com.valtavik.solitaire.base.R;
import com.valtavik.solitaire.ctrl.SolitaireGameCtrl;
import com.valtavik.solitaire.social.PlayGamesSocialHelper;
import com.valtavik.solitaire.util.GameSaveUtils;
import com.valtavik.solitaire.util.RandomUtils;

public abstract class AbstractSolitaireApplication extends AbstractGameApplication {
    
    /**
     * One helper shared by all activities; null until attachAchievements succeeds and again after
     * detachAchievements.
     */
    private PlayGamesSocialHelper achievementHelper;    
    /**
     * Lets hasGame report a game while no controller is set.
     */
    private boolean gameFlag;
    private SolitaireGameCtrl gameCtrl;
    
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = null;
        long installTme = -1;
        // From Honeycomb on, the defaults of every preference screen are written on each start.
        // readAgain=true reads every screen, though one call has already run; values the user set stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_about, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_general, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_ihm, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_social, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_classic, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_spider, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_freecell, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_pyramid, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_canfield, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_tripeaks, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_kings, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_rules_gaps, true);
            PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.options_multi, true);
            
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            installTme = prefs.getLong("installValue", -1);
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            installTme = prefs.getLong("installValue", -1);
            if (installTme == -1) {
                PreferenceManager.setDefaultValues(this, R.xml.options_about, false);
            }
        }
        
        // -1 is the default returned when installValue is absent, so this runs on a first start;
        // below API 20 (KITKAT_WATCH) animations start turned off.
        if (installTme == -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("showAnimations", false);
            edit.apply();
        }
        // Setting tracking id
        AppSettings.setTrackingId("UA-00000000-0");
        
        try {
            // Any exception from the PRNG fix or the seed setup is swallowed so start-up goes on;
            // when apply throws, no seed source is set.
            PRNGFixes.apply();
            RandomUtils.setSeedSource(new GameSaveUtils.PrngSeedSource());
        } catch (Exception e) {
            // Ignore errors ...
        }
        
    }
    
    public final void setGameFlag(boolean gameFlag) {
        this.gameFlag = gameFlag;
    }
    
    /**
     * Either a held controller or the set flag is enough to report a game.
     */
    public final boolean hasGame() {
        return this.gameCtrl != null || this.gameFlag;
    }
    
    public final void setGameCtrl(SolitaireGameCtrl gameCtrl) {
        this.gameCtrl = gameCtrl;
    }
    
    public final SolitaireGameCtrl getGameCtrl() {
        return this.gameCtrl;
    }

    /**
     * Reuses an existing helper rather than building a second one.
     */
    public final void attachAchievements(AbstractSolitaireActivity activity) {
        if (achievementHelper != null) {
            this.achievementHelper.setActivity(activity);
            return;
        }
        // If the helper cannot be built, the failure is logged and the field stays null.
        try {
            this.achievementHelper = new PlayGamesSocialHelper(activity);
            Log.i("AbsSolApp", "Achievement helper created");
        }
        catch (Exception e) {
            Log.e("AbsSolApp", "Cannot create achievements helper", e);
        }
    }
    
    /**
     * If disconnect throws, the field is kept, so a later call tries again.
     */
    public final void detachAchievements() {
        if (achievementHelper != null) {
            try {
				this.achievementHelper.disconnect();
				this.achievementHelper = null;
			} catch (Exception e) {
				Log.e("AbsSolApp", "Cannot create achievements helper");
			}
        }
        
    }
    
    public final PlayGamesSocialHelper getAchievements() {
        return this.achievementHelper;
    }

}
