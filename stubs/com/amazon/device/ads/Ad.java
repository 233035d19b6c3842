// Stand-in for the Amazon Mobile Ads Ad: the ad (banner AdLayout or InterstitialAd) that an
// AdListener callback is about.
package com.amazon.device.ads;

public interface Ad {
}
