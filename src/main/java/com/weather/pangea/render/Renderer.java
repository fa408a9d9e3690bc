package com.weather.pangea.render;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;

/**
 * Draws a layer on the map.
 */
public interface Renderer {

    /**
     * Sets the renderer up for the map it draws on.
     */
    void initialize(PangeaConfig pangeaConfig);

    /**
     * Releases what the renderer put on the map. The Mapbox overlay renderer can be initialized
     * again after this.
     */
    void destroy();

    /**
     * Called when the visible area changes.
     *
     * @param bounds the visible area
     * @param levelOfDetail the map's level of detail
     */
    void update(LatLngBounds bounds, int levelOfDetail);

    /**
     * Starts a zoom gesture; onZoomEnd closes it.
     */
    void onZoomBegin();

    void onZoomEnd();
}
