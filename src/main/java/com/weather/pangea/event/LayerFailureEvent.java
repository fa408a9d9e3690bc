/*
 * Pairs the failing layer with the kind of failure, both stored as given without null checks, so
 * listeners can react per layer and per failure type.
 */
package com.weather.pangea.event;

import com.weather.pangea.layer.FailureType;
import com.weather.pangea.layer.Layer;

import net.jcip.annotations.Immutable;

/**
 * A layer failed to get its data.
 */
@Immutable
public class LayerFailureEvent {
    private final Layer layer;
    private final FailureType failureType;

    public LayerFailureEvent(Layer layer, FailureType failureType) {
        this.layer = layer;
        this.failureType = failureType;
    }

    public Layer getLayer() {
        return layer;
    }

    public FailureType getFailureType() {
        return failureType;
    }
}
