// Stand-in for Google Mobile Ads' MediationAdRequest: the targeting that AdMob mediation hands to
// a custom event.
package com.google.android.gms.ads.mediation;

import android.location.Location;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {

    Location getLocation();

    Set<String> getKeywords();

    Date getBirthday();

    int getGender();
}
