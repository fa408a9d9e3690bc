package com.weather.pangea.event;

import com.weather.pangea.geom.LatLng;

import net.jcip.annotations.Immutable;

/**
 * The map was touched.
 */
@Immutable
public class MapTouchEvent {
    /**
     * A map position, not screen pixels; the overlay and vector touch events wrap this event.
     */
    private final LatLng centerLatLng;

    /**
     * @param centerLatLng where the centre of the touch is on the map
     */
    public MapTouchEvent(LatLng centerLatLng) {
        this.centerLatLng = centerLatLng;
    }

    public LatLng getCenterLatLng() {
        return centerLatLng;
    }
}
