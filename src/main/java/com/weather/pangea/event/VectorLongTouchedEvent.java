/*
 * Ties a held vector feature to the long-touch event, so listeners get the feature and the touch's
 * map position together. Neither value is null-checked.
 */
package com.weather.pangea.event;

import com.weather.pangea.model.feature.Feature;

import net.jcip.annotations.Immutable;

/**
 * A vector feature was touched and held.
 */
@Immutable
public class VectorLongTouchedEvent {
    private final Feature vector;
    private final MapLongTouchEvent touchEvent;

    public VectorLongTouchedEvent(Feature vector, MapLongTouchEvent touchEvent) {
        this.vector = vector;
        this.touchEvent = touchEvent;
    }

    public Feature getVector() {
        return vector;
    }

    public MapLongTouchEvent getTouchEvent() {
        return touchEvent;
    }
}
