/*
 * Offers a fixed list of portrait and landscape sizes and picks the one nearest a given size by
 * squared distance, preferring sizes that fit inside it.
 */
package com.bravotra.sdk.utils;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public final class ScreenSizes {
    public static List<Point> getStandardSizes() {
        List<Point> sizes = new ArrayList<>();
        sizes.add(new Point(320, 480));
        sizes.add(new Point(480, 320));
        sizes.add(new Point(600, 1024));
        sizes.add(new Point(1024, 600));
        sizes.add(new Point(768, 1024));
        sizes.add(new Point(1024, 768));
        return sizes;
    }
    
    
    public static Point findClosestSize(Point actualSize, List<Point> standardSizes) {
        Point closestSize = null;
        double leastEucDistance = -1.0;
        
        for (Point standardSize : standardSizes) {
            // This is a squared distance; the square root is skipped because it does not change
            // which size is nearest.
            double eucDistance = Math.pow(actualSize.x - standardSize.x, 2) + Math.pow(actualSize.y - standardSize.y, 2);
            
            boolean standardDominates = false;
            
            if (actualSize.x >= standardSize.x && actualSize.y >= standardSize.y) {
                standardDominates = true;
            }
            
            // The first entry is always taken, whatever its fit. After that, an entry replaces it
            // only if it is nearer and no larger than the actual size on both axes. For an actual
            // 800 x 1280, 320 x 480 is taken first, then 600 x 1024 (105,536) and 768 x 1024
            // (66,560) replace it in turn. An empty list returns null.
            if (leastEucDistance == -1.0 || (eucDistance < leastEucDistance && standardDominates)) {
                closestSize = standardSize;
                leastEucDistance = eucDistance;
            }
        }
        
        return closestSize;
    }
}
