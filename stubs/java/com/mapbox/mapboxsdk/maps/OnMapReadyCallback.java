/*
 * Stand-in for the Mapbox Maps SDK for Android's map-ready callback (com.mapbox.mapboxsdk.maps.OnMapReadyCallback).
 */
package com.mapbox.mapboxsdk.maps;

/**
 * Called once the map of a {@link MapView} can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
