/*
 * Ties a touched vector feature to its touch event, giving listeners the feature and the touch
 * position together. Neither value is null-checked.
 */
package com.weather.pangea.event;

import com.weather.pangea.model.feature.Feature;

import net.jcip.annotations.Immutable;

/**
 * A vector feature was touched.
 */
@Immutable
public class VectorTouchedEvent {
    private final Feature vector;
    private final MapTouchEvent touchEvent;

    public VectorTouchedEvent(Feature vector, MapTouchEvent touchEvent) {
        this.vector = vector;
        this.touchEvent = touchEvent;
    }

    public Feature getVector() {
        return vector;
    }

    public MapTouchEvent getTouchEvent() {
        return touchEvent;
    }
}
