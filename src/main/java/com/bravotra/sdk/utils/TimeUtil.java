/*
 * Formats the current moment to the second in the default time zone, with no zone suffix, and
 * builds a new formatter on each call.
 */
package com.bravotra.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date().getTime());
    }

}
