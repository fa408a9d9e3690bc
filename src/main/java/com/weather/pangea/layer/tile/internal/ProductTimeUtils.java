package com.weather.pangea.layer.tile.internal;

import android.support.annotation.RestrictTo;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Helpers for lists of {@link ProductTime}s.
 */
@ParametersAreNonnullByDefault
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ProductTimeUtils {

    private ProductTimeUtils() {
    }

    /**
     * @param times product times sorted by time
     * @param time the time wanted
     * @return the product time nearest to the time (the earlier of two as near), or null when there
     * are none
     */
    @CheckForNull
    public static ProductTime getClosestValidElement(List<ProductTime> times, long time) {
        int low = 0;
        // An empty list leaves high at -1, skips the loop and returns null.
        int high = times.size() - 1;
        while (low <= high) {
            // The unsigned shift keeps the middle correct even if low + high overflows an int.
            final int middle = (low + high) >>> 1;
            final long middleTime = times.get(middle).getTime();
            if (middleTime < time) {
                low = middle + 1;
            } else if (middleTime > time) {
                high = middle - 1;
            } else {
                // With duplicate times, any one of the equal entries may be returned.
                return times.get(middle);
            }
        }
        // high is now the last time before the wanted one and low the first after it
        if (high < 0) {
            return low < times.size() ? times.get(low) : null;
        }
        if (low >= times.size()) {
            return times.get(high);
        }
        final ProductTime before = times.get(high);
        final ProductTime after = times.get(low);
        // A tie goes to the earlier time. For times 10 and 20 and a wanted time of 15, both gaps
        // are 5, so 10 is returned.
        return time - before.getTime() <= after.getTime() - time ? before : after;
    }
}
