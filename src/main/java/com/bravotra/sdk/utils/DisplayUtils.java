/*
 * Converts between pixels and density-independent pixels by using the display's densityDpi over
 * the 160 dpi baseline, and reports the default display's size in dp.
 */
package com.bravotra.sdk.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public final class DisplayUtils {
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each side is converted to dp and truncated; for example, 1080 px at 480 dpi gives 1080 /
        // 3 = 360 dp.
        int width = (int) pxToDp(size.x, context);
        int height = (int) pxToDp(size.y, context);
        return new Point(width, height);
    }
    
    //uses device density to convert device independent pixel to real pixel
    public static int dpToPx(float dp, Context context) {
        // The result is rounded up, so 100.5 dp at 480 dpi gives ceil(301.5) = 302 px.
        return (int) Math.ceil(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }
    
    private static float pxToDp(float px, Context context) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}
