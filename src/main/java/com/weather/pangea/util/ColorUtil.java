package com.weather.pangea.util;

import android.support.annotation.RestrictTo;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ColorUtil {

    private static final int MAX_COMPONENT = 255;

    private ColorUtil() {
    }

    /**
     * Maps {@code value} from [min, min + range] onto a colour component in [0, 255], clamping values
     * outside of that interval.
     */
    public static int normalizeValue(float value, float min, float range) {
        // Value 5, min 0 and range 10 give round(127.5) = 128. A zero range gives infinity,
        // clamped to 0 or 255, or NaN, which rounds to 0.
        int component = Math.round((value - min) / range * MAX_COMPONENT);
        return Math.max(0, Math.min(MAX_COMPONENT, component));
    }
}
