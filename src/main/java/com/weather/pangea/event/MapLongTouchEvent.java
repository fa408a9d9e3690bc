package com.weather.pangea.event;

import com.weather.pangea.geom.LatLng;

import net.jcip.annotations.Immutable;

/**
 * The map was touched and held.
 */
@Immutable
public class MapLongTouchEvent {
    /**
     * A map position, not screen pixels; the overlay and vector long-touch events wrap this event.
     */
    private final LatLng centerLatLng;

    /**
     * @param centerLatLng where the centre of the touch is on the map
     */
    public MapLongTouchEvent(LatLng centerLatLng) {
        this.centerLatLng = centerLatLng;
    }

    public LatLng getCenterLatLng() {
        return centerLatLng;
    }
}
