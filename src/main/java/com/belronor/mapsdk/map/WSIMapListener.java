package com.belronor.mapsdk.map;

import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;

/**
 * What a map screen hears from its map ({@link WSIMapView#init}). Called on the main thread.
 */
public interface WSIMapListener {

    /**
     * The map is ready: its layers are set up and {@link WSIMapView#getWSIMap()} plays them.
     */
    void onMapReady(WSIMapView mapView);

    /**
     * The active raster layer shows another frame.
     *
     * @param loopTimes the loop's times, null while they are not known
     */
    void onActiveRasterLayerTilesFrameChanged(int frameIndex, int frameCount, long frameTime,
                                              @Nullable WSIRasterLayerLoopTimes loopTimes);

    /**
     * The active raster layer's loop has other times.
     */
    void onActveRasterLayerLoopTimesChanged(WSIRasterLayerLoopTimes loopTimes);

    /**
     * Another raster layer is active.
     */
    void onActiveRasterLayerChanged(WSIMapRasterLayer activeRasterLayer);

    /**
     * The active raster layer now shows one frame or loops.
     */
    void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode);

    /**
     * The active raster layer now shows its past, future or both.
     */
    void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode);

    /**
     * Geo overlays were tapped.
     *
     * @param calloutInfo what was tapped, one info a tapped overlay
     * @param miscData the tapped point ({@code com.mapbox.mapboxsdk.geometry.LatLng})
     * @return the callout view the map shows over itself until its callouts close, or null
     */
    @Nullable
    View onOpenGeoCalloutView(WSIMapView mapView, ArrayList<WSIMapCalloutInfo> calloutInfo, Object miscData);

    /**
     * The map closed the callout view {@link #onOpenGeoCalloutView} gave it.
     */
    void onDismissGeoCalloutView(View calloutView, Object miscData);
}
