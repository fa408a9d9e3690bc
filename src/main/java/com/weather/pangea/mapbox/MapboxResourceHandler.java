package com.weather.pangea.mapbox;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Adds to a Mapbox map what a renderer's style layers use (images, for instance) and takes it away.
 */
public interface MapboxResourceHandler {

    void createResources(MapboxMap map);

    /**
     * Takes away what createResources added to the map.
     */
    void destroyResources(MapboxMap map);
}
