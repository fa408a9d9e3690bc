package com.garrotor.advert;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The whole screen, in dp, as an interstitial asks for it.
 */
public final class FullscreenAdSize extends AdSize {

    public FullscreenAdSize(Context context) {
        this(context.getResources().getDisplayMetrics());
    }

    private FullscreenAdSize(DisplayMetrics metrics) {
        // Pixels are divided by density and cut to whole dp, so 1080 px at density 3 is 360 dp.
        // The size is fixed at construction.
        super((int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density));
    }
}
