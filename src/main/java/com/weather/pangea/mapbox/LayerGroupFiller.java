package com.weather.pangea.mapbox;

import com.mapbox.mapboxsdk.style.layers.Layer;

import java.util.List;

/**
 * Makes the Mapbox style layers that draw a source.
 */
public interface LayerGroupFiller {

    /**
     * @param sourceId the id of the source to draw
     * @param minLevelOfDetail the lowest zoom the layers are drawn at
     * @param maxLevelOfDetail the highest zoom the layers are drawn at
     * @return the layers, in drawing order
     */
    List<Layer> createLayers(String sourceId, int minLevelOfDetail, int maxLevelOfDetail);
}
