package com.garrotor.advert.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

/**
 * Permission checks, and the request of a location permission whose result comes back as the local broadcast
 * {@link RequestPermissionActivity#BROADCAST}.
 */
public final class PermissionChecker {

    private PermissionChecker() {
    }

    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // This holds only when the permission is granted to the app right now.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasFineLocationPermission(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasCoarseLocationPermission(@NonNull Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Fine location is asked for only when the app declares it in its manifest. */
    public static boolean shouldUseFineLocation(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions at all.
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: coarse
        }
        return false;
    }

    /**
     * Asks the user for the permission through {@link RequestPermissionActivity}, which broadcasts the result
     * with the request code.
     */
    public static void requestPermission(@NonNull Context context, @NonNull LocationAccuracy accuracy, int requestCode) {
        Intent intent = new Intent(context, RequestPermissionActivity.class)
                .putExtra(RequestPermissionActivity.EXTRA_PERMISSION, accuracy.permission)
                .putExtra(RequestPermissionActivity.EXTRA_REQUEST_CODE, requestCode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
