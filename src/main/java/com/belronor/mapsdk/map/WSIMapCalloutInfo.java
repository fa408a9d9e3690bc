package com.belronor.mapsdk.map;

/**
 * What a tapped geo overlay shows: its kind of data, where it is and its time (0 when it has none).
 */
public class WSIMapCalloutInfo {

    public final GeoDataType dataType;
    public final double latitude;
    public final double longitude;
    /**
     * 0 when the feature has no time.
     */
    public final long time;

    public WSIMapCalloutInfo(final GeoDataType dataType, final double latitude, final double longitude,
                             final long time) {
        this.dataType = dataType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    @Override
    public String toString() {
        // For logs.
        return "WSIMapCalloutInfo " + dataType + " at " + latitude + "," + longitude + " time " + time;
    }
}
