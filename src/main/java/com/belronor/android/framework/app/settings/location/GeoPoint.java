package com.belronor.android.framework.app.settings.location;

/**
 * A point on the earth given by its latitude and longitude in degrees.
 */
public class GeoPoint {

    /**
     * No range is checked; the values are stored as given.
     */
    public final double latitude;

    public final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
