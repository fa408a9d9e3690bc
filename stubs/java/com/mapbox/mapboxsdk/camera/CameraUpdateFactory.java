/*
 * Stand-in for the Mapbox Maps SDK for Android's camera update factory (com.mapbox.mapboxsdk.camera.CameraUpdateFactory).
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Makes camera updates.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * @return an update that centres the map on the point at the zoom
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                return new CameraPosition.Builder().target(latLng).zoom(zoom).build();
            }
        };
    }
}
