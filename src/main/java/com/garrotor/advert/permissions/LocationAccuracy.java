/*
 * Maps each location accuracy to the Android permission string that
 * PermissionChecker.requestPermission passes to RequestPermissionActivity.
 */
package com.garrotor.advert.permissions;

import android.Manifest;

/**
 * The location permission the SDK asks for.
 */
public enum LocationAccuracy {
    FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
    COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION);

    /**
     * Read by PermissionChecker in the same package.
     */
    final String permission;

    LocationAccuracy(String permission) {
        this.permission = permission;
    }
}
