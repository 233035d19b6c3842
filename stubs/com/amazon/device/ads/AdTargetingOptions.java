// Stand-in for the Amazon Mobile Ads AdTargetingOptions: the options of one ad request, such as
// the consent flag set with setAdvancedOption.
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public final class AdTargetingOptions {

    private final Map<String, String> advancedOptions = new HashMap<String, String>();

    public AdTargetingOptions setAdvancedOption(String key, String value) {
        advancedOptions.put(key, value);
        return this;
    }
}
