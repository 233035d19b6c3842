// Stand-in for MoPub's MoPubErrorCode: why a banner or interstitial request failed.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    INTERNAL_ERROR,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE,
    UNSPECIFIED
}
