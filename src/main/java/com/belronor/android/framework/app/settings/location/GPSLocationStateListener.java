package com.belronor.android.framework.app.settings.location;

/**
 * Told about the steps of obtaining the GPS location. {@code prevStateReal} is true when a GPS
 * location had already been obtained before this attempt.
 */
public interface GPSLocationStateListener {

    /**
     * Called when an attempt starts, before the GPS and permission checks.
     */
    void onGPSLocationPreGet(boolean prevStateReal);

    void onGPSLocationFailedObtain(boolean prevStateReal);

    void onGPSLocationObtained(boolean prevStateReal);
}
