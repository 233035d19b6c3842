// Stand-in for Fabric's com.crashlytics.android.core.CrashlyticsCore (+Builder): the crash-reporting
// settings Crashlytics is built with; only disabled(boolean) is set by the app.
package com.crashlytics.android.core;

public final class CrashlyticsCore {

    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    /** Stand-in helper: a disabled core makes Crashlytics do nothing. */
    public boolean isDisabled() {
        return disabled;
    }

    public static final class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
