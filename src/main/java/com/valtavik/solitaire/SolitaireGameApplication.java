/*
 * Concrete application: supplies the app id, default settings, the ads configuration and the ad
 * provider for the shared game and ad code.
 */
package com.valtavik.solitaire;

import com.valtavik.belote.utils.ads.impl.AndroidAdManager;
import com.valtavik.library.common.ads.AdProvider;
import com.valtavik.library.common.ads.AdsConfig;
import com.valtavik.library.common.settings.AppSettings;
import com.valtavik.library.common.settings.DefaultAppSettings;
import com.valtavik.solitaire.ads.AdsInfosProvider;

public class SolitaireGameApplication extends AbstractSolitaireApplication {
    
    @Override
    public final String getAppId() {
        return "YOUR_APP_KEY";
    }

    @Override
    public final AppSettings createSettings() {
        return new DefaultAppSettings();
    }

    @Override
    public final AdsConfig createAdsConfig() {
        return new AdsInfosProvider();
    }

    /**
     * Each call makes a new ad manager; keeping it is up to the caller.
     */
    @Override
    public final AdProvider createAdProvider() {
        return new AndroidAdManager();
    }
}
