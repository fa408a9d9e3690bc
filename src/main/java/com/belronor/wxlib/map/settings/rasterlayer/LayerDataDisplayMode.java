package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * How the map shows the current layer's data: one frame, or its frames in a loop.
 */
public enum LayerDataDisplayMode {
    /**
     * The raster settings start in this mode at every start; it is not stored.
     */
    STATIC,
    LOOPING
}
