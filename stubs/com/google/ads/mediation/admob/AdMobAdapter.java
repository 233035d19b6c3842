// Stand-in for Google Mobile Ads' AdMobAdapter: the AdMob network's adapter, named only as the key
// of its network extras (for example "npa") in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
