package com.belronor.mapsdk.map;

/**
 * The kinds of map data a map screen offers to choose: its raster layers (one is shown) and its
 * geo overlays (any are shown over the layer).
 */
public enum WSIMapType {
    /**
     * One raster layer at a time; any number of overlays.
     */
    RASTER_LAYERS,
    GEO_OVERLAYS
}
