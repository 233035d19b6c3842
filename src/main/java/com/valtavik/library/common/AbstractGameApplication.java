/*
 * Base application that, on create, sets up ads, crash reporting, a single-thread executor and a
 * wrapping default uncaught exception handler, and that keeps the saved app locale applied across
 * configuration changes. If resources are unavailable at creation, the process kills itself and
 * all setup is skipped. Crash reporting stays disabled unless the sendCrashReport preference is
 * true. Settings are created lazily into the shared AppSettings.instance. While AdsManager reports
 * NPA forced, component callbacks from the Google ads package are recorded with a stack trace when
 * registered and dropped when unregistered.
 */
package com.valtavik.library.common;

import android.annotation.TargetApi;
import android.app.ApplicationErrorReport;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.valtavik.library.common.ads.AdProvider;
import com.valtavik.library.common.ads.AdsConfig;
import com.valtavik.library.common.ads.AdsManager;
import com.valtavik.library.common.settings.AppSettings;
import com.valtavik.library.common.gdriveadapter.PlayServicesInfo;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class AbstractGameApplication extends MultiDexApplication {

    /**
     * Created in onCreate, and stays null when onCreate skips setup.
     */
    private ThreadPoolExecutor executor;

    /**
     * Unbounded, so tasks behind the running one wait in the queue instead of being rejected.
     */
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

    private final static TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    public abstract String getAppId();

    public abstract AdsConfig createAdsConfig();

    public abstract AppSettings createSettings();

    public abstract AdProvider createAdProvider();

    public final void initServices() {
        AdsManager.init(this, createAdProvider(), createAdsConfig());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        boolean validLoad = true;
        final Resources res = getResources();
        // A null Resources means the app is being replaced. The process kills itself, and the flag
        // below keeps the rest of the setup from running.
        if (res == null) {
            Log.w("GameAPP", "app is replacing...kill");
            android.os.Process.killProcess(android.os.Process.myPid());
            validLoad = false;
        }

        if (validLoad) {
            initServices();

            // Starts disabled, and only an explicit true for sendCrashReport turns crash reporting
            // on.
            boolean disableCrashReport = true;
            SharedPreferences commonPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (commonPrefs != null) {
                disableCrashReport = !commonPrefs.getBoolean("sendCrashReport", false);
            }
            Log.d("GameAPP", ">>> Disable crash Report : " + String.valueOf(disableCrashReport));

            Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder()
                    .disabled(disableCrashReport).build()).build());

            // With one core thread, one maximum thread and an unbounded queue, the pool never
            // grows past one thread, so tasks run one at a time in the order they were submitted.
            executor = new ThreadPoolExecutor(1, 1, 1, keepAliveUnit, taskQueue);

            try {
                // Loads the AsyncTask class on the thread running application creation. Any
                // failure is ignored.
                Class.forName("android.os.AsyncTask");
            } catch (Throwable e) {
            }

            final Thread.UncaughtExceptionHandler originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The previous default handler is passed to CrashHandler before the new handler
            // replaces it.
            final CrashHandler customHandler = new CrashHandler(originalExceptionHandler);
            Thread.setDefaultUncaughtExceptionHandler(customHandler);
            // Both crash keys are best effort, and any Throwable is only logged.
            try {
                AppUtils.logCrashKey("PlayServicesVersion", Integer.toString(PlayServicesInfo.getVersion()));
                AppUtils.logCrashKey("Locale", LocaleHelper.getSavedLocale(this).toString());
            } catch (Throwable e) {
                Log.e("GameAPP", "Cannot add playservices version in error reporter");
            }
        }
    }

    // for Multi dex Support
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Whether the app shows ads, as its ad backend tells.
     */
    public final boolean hasAds() {
        return AdsManager.hasAds();
    }

    public final ThreadPoolExecutor getExecutor() {
        return executor;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Works on a copy, so newConfig itself is not changed. Example: with French saved and the
        // device switching to English, the copy gets French, and both the JVM default locale and
        // the base resources are set to it.
        final Configuration config = new Configuration(newConfig);
        final Locale locale = LocaleHelper.getSavedLocale(this);
        if (locale != null && !locale.getLanguage().equals(config.locale.getLanguage())) {
            try {
                // Uses setLocale on N and later. Older versions set the field directly, and the
                // same assignment is the fallback if setLocale throws.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    config.setLocale(locale);
                } else {
                    config.locale = locale;
                }
            } catch (Exception e) {
                Log.e("CompUtils", "Cannot set locale", e);
                config.locale = locale;
            }

            Locale.setDefault(CompatUtils.getLocale(config));

            // update configuration
            getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    public final AppSettings getSettings() {
        // Creates the settings on the first call and stores them in the shared static field, which
        // later calls return.
        AppSettings settings = AppSettings.instance;
        if (settings == null) {
            settings = createSettings();
            AppSettings.instance = settings;
        }
        return settings;
    }

    @TargetApi(14)
    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        super.registerComponentCallbacks(callback);
        // Tracking happens only while AdsManager reports NPA forced, both on register and on
        // unregister.
        if (AdsManager.getNpaForced()) {
            ComponentCallbacksTracker.instance.trackRegistration(callback);
        }
    }

    @TargetApi(14)
    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        if (AdsManager.getNpaForced()) {
            ComponentCallbacksTracker.instance.trackUnregistration(callback);
        }
        super.unregisterComponentCallbacks(callback);
    }

    @TargetApi(14)
    private final static class ComponentCallbacksTracker {
        static ComponentCallbacksTracker instance = new ComponentCallbacksTracker();

        private WeakHashMap<ComponentCallbacks, ApplicationErrorReport.CrashInfo> callbackTraces = new WeakHashMap<ComponentCallbacks, ApplicationErrorReport.CrashInfo>();

        private boolean disabled = false;

        public final void trackRegistration(ComponentCallbacks callback) {
            // The trace is built for every registration, but only callbacks whose class lies in
            // the Google ads package are stored.
            Throwable t = new Throwable("Callback registered here.");
            ApplicationErrorReport.CrashInfo crashInfo = new ApplicationErrorReport.CrashInfo(t);

            if (!disabled) {
                if (callback.getClass().getName().startsWith("com.google.android.gms.ads")) {
                    callbackTraces.put(callback, crashInfo);
                }
            }
        }

        public final void trackUnregistration(ComponentCallbacks callback) {
            if (!disabled) {
                callbackTraces.remove(callback);
            }
        }
    }
}
