package com.weather.pangea.map;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.graphics.MapRect;

/**
 * Projects geographical areas into the map's drawing coordinates.
 */
public interface PangeaCoordProvider {

    /**
     * @return the projected rectangle of the bounds, in the coordinates the graphics engine draws in
     */
    MapRect getProjectedRectForLatLngBounds(LatLngBounds bounds);
}
