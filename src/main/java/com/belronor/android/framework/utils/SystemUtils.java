package com.belronor.android.framework.utils;

import android.content.Context;
import android.os.Vibrator;

/**
 * Device helpers.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Vibrates the device for the given milliseconds, when it has a vibrator.
     */
    public static void vibrateDevice(Context context, long milliseconds) {
        // getSystemService may return null, and some devices have no vibrator. In both cases
        // nothing happens.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(milliseconds);
        }
    }
}
