package com.belronor.mapsdk.map;

/**
 * How the map shows the active raster layer's data: one frame, or its frames in a loop.
 */
public enum WSIMapRasterLayerDataDisplayMode {
    /**
     * Listeners hear each change through onActiveRasterLayerDataDisplayModeChanged.
     */
    STATIC,
    LOOPING
}
