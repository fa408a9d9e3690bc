/*
 * Answers, per heading field name, whether the current SDK config's heading part enables that
 * field.
 */
package com.garrotor.advert.sensor;

import android.content.Context;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AppUtils;

/**
 * Which heading readings are reported, as the config's heading part lists them.
 */
final class SensorFormatter {

    private SensorFormatter() {
    }

    private static boolean isEnabled(String field) {
        Context context = AppUtils.getContext();
        // With no app context every field counts as enabled; otherwise the config is read again on
        // each call.
        return context == null || VerveAdSDK.getSdkConfig(context).getHeadingConfig().isFieldEnabled(field);
    }

    /**
     * Each check passes the field name that HeadingResult uses as its JSON key.
     */
    static boolean isPitchEnabled() {
        return isEnabled("pitch");
    }

    static boolean isRollEnabled() {
        return isEnabled("roll");
    }

    static boolean isTiltEnabled() {
        return isEnabled("tilt");
    }

    static boolean isInclinationEnabled() {
        return isEnabled("inclination");
    }

    static boolean isAzimuthEnabled() {
        return isEnabled("azimuth");
    }

    static boolean isAccuracyEnabled() {
        return isEnabled("accuracy");
    }
}
