// Stand-in for Google Play services' GooglePlayServicesUtil: tells whether the services can be
// used. Here the services are these bundled stand-ins, always present, so the answer is always
// SUCCESS (0). GOOGLE_PLAY_SERVICES_VERSION_CODE is the version of these stand-ins.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;

    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
