/*
 * Checks runtime permissions without asking for them. A set of permissions counts as granted only
 * when each one is granted to the context, and the location check applies that rule to the fine
 * and coarse pair.
 */
package com.belronor.android.framework.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * True when all of {@link RxPermissionUtils#LOCATION_PERMISSIONS} are granted.
     */
    public static boolean isLocationPermissionsGranted(Context context) {
        return isGranted(context, RxPermissionUtils.LOCATION_PERMISSIONS);
    }

    /**
     * An empty list returns true, since no permission fails the loop.
     */
    static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
