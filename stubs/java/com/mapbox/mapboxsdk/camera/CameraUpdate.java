/*
 * Stand-in for the Mapbox Maps SDK for Android's camera update (com.mapbox.mapboxsdk.camera.CameraUpdate).
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A change of the map's camera.
 */
public interface CameraUpdate {

    /**
     * @return the camera position the map has after the update
     */
    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
