// Stand-in for the Amazon Mobile Ads AdProperties: what a loaded ad is. The stand-ins never load
// an ad, so none is made.
package com.amazon.device.ads;

public final class AdProperties {

    private AdProperties() {
    }
}
