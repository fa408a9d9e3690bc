/*
 * An equality check that accepts null on either side.
 */
package com.weather.pangea.util;

import android.support.annotation.RestrictTo;

import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return true when both are null or {@code first.equals(second)}
     */
    public static boolean equalsWithNull(@Nullable Object first, @Nullable Object second) {
        // A null first matches only null; otherwise the result is whatever first's own equals
        // returns.
        return first == null ? second == null : first.equals(second);
    }
}
