package com.weather.pangea.mapbox;

/**
 * A renderer whose drawing is a {@link LayerGroup} of Mapbox style layers.
 */
public interface LayerGroupHolder {

    /**
     * Its items are in drawing order, topmost last.
     */
    LayerGroup getLayerGroup();

    /**
     * Removes what the holder added to the map and adds it again.
     */
    void reset();
}
