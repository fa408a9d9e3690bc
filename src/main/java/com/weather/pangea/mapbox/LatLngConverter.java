/*
 * Converts points between pangea's LatLng and the Mapbox SDK's LatLng by copying latitude and
 * longitude, in either direction.
 */
package com.weather.pangea.mapbox;

import com.weather.pangea.geom.LatLng;

/**
 * Converts points between pangea and Mapbox.
 */
public final class LatLngConverter {

    /**
     * Private so the class holds only its static converters.
     */
    private LatLngConverter() {
    }

    public static com.mapbox.mapboxsdk.geometry.LatLng convertToMapbox(LatLng latLng) {
        return new com.mapbox.mapboxsdk.geometry.LatLng(latLng.getLatitude(), latLng.getLongitude());
    }

    public static LatLng convertFromMapbox(com.mapbox.mapboxsdk.geometry.LatLng latLng) {
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }
}
