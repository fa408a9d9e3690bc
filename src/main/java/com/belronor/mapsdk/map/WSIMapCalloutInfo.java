package com.belronor.mapsdk.map;

/**
 * What a tapped geo overlay shows: its kind of data and where it is.
 */
public class WSIMapCalloutInfo {

    public final GeoDataType dataType;
    public final double latitude;
    public final double longitude;

    public WSIMapCalloutInfo(final GeoDataType dataType, final double latitude, final double longitude) {
        this.dataType = dataType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "WSIMapCalloutInfo " + dataType + " at " + latitude + "," + longitude;
    }
}
