package com.weather.pangea.render;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;

/**
 * Draws the content of one layer on the map. The layer initializes it once the map is ready, keeps
 * it told of the visible area and zoom gestures, and destroys it with the layer.
 */
public interface Renderer {

    /**
     * Creates what the renderer needs to draw.
     *
     * @param pangeaConfig the map's configuration (coordinate provider, assets)
     */
    void initialize(PangeaConfig pangeaConfig);

    /**
     * Releases the renderer; it is not used afterwards.
     */
    void destroy();

    /**
     * Tells the renderer what is now on screen.
     *
     * @param bounds the visible geographic area
     * @param levelOfDetail the zoom level used for the visible area
     */
    void update(LatLngBounds bounds, int levelOfDetail);

    /**
     * Called when a zoom gesture starts.
     */
    void onZoomBegin();

    /**
     * Called when a zoom gesture ends.
     */
    void onZoomEnd();
}
