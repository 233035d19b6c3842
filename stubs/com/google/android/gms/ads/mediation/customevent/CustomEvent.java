// Stand-in for Google Mobile Ads' CustomEvent: the life-cycle calls AdMob mediation makes on a
// custom event it created by class name.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {

    void onDestroy();

    void onPause();

    void onResume();
}
