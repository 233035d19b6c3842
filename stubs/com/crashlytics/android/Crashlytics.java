// Stand-in for Fabric's com.crashlytics.android.Crashlytics: once started by Fabric.with and unless its
// core is disabled, log lines (a() = log), keys (setString) and caught exceptions (logException, with the
// keys set so far) go to the Android log under the tag "Crashlytics". Before that, or disabled, the
// calls do nothing.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.Map;
import java.util.TreeMap;

import io.fabric.sdk.android.Kit;

public final class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static volatile Crashlytics running;

    private final CrashlyticsCore core;
    private final Map<String, String> keys = new TreeMap<>();

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onStart(Context context) {
        if (!core.isDisabled()) {
            running = this;
            Log.i(TAG, "Crash logging started for " + context.getPackageName());
        }
    }

    /** log */
    public static void a(String message) {
        if (running != null) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void setString(String key, String value) {
        Crashlytics c = running;
        if (c != null && key != null) {
            synchronized (c.keys) {
                c.keys.put(key, value);
            }
            Log.i(TAG, "key " + key + " = " + value);
        }
    }

    public static void logException(Throwable error) {
        Crashlytics c = running;
        if (c != null && error != null) {
            String keys;
            synchronized (c.keys) {
                keys = c.keys.toString();
            }
            Log.e(TAG, "Non-fatal exception, keys " + keys, error);
        }
    }

    public static final class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
