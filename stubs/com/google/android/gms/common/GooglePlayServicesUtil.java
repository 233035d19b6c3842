// Stand-in for Google Play services' GooglePlayServicesUtil: tells whether the services can be
// used. Here the services are these bundled stand-ins, always present, so the answer is always
// SUCCESS (0).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
