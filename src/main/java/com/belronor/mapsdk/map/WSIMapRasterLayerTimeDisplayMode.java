package com.belronor.mapsdk.map;

/**
 * Which frames of the active raster layer the map shows: the observed past, the forecast future or
 * both.
 */
public enum WSIMapRasterLayerTimeDisplayMode {
    /**
     * The map's time display mode picks the products a WSIMapRasterLayer lists.
     */
    PAST,
    FUTURE,
    PAST_FUTURE
}
