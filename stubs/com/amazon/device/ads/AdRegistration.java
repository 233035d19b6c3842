// Stand-in for the Amazon Mobile Ads AdRegistration: registers the app key the requests are made
// for. The key is kept; there is no ad server to send it to.
package com.amazon.device.ads;

public final class AdRegistration {

    private static String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }
}
