package com.belronor.wxlib.utils;

import android.content.res.Resources;

/**
 * Converts between the units of the device's screen.
 */
public final class UnitsConvertor {

    private UnitsConvertor() {
    }

    /**
     * The given density-independent pixels in pixels of the device's screen, rounded.
     */
    public static int convertDipToPx(int dip) {
        // Uses the system's density, not a context's: 10 dip at density 1.5 gives 15 px.
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
