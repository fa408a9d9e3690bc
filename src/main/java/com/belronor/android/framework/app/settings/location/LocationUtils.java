/*
 * Tells whether the device's GPS provider is switched on; the locations settings check this before
 * trying to obtain a GPS location.
 */
package com.belronor.android.framework.app.settings.location;

import android.content.Context;
import android.location.LocationManager;

public final class LocationUtils {

    private LocationUtils() {
    }

    /**
     * True when the device's GPS provider is switched on.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device without a location service counts as GPS off rather than failing.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
