// Stand-in for the Fabric SDK's io.fabric.sdk.android.Fabric: with(context, kits) starts the kits
// (here, Crashlytics). Only the first call starts anything, as with the real SDK.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Fabric {

    private static Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new Fabric(Collections.unmodifiableList(Arrays.asList(kits.clone())));
            for (Kit kit : instance.kits) {
                kit.onStart(app != null ? app : context);
            }
        } else {
            Log.w("Fabric", "Fabric already started, the new kits are ignored");
        }
        return instance;
    }
}
