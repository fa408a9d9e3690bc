/*
 * Carries the layer and the time it now shows; the layer is stored as given without a null check.
 */
package com.weather.pangea.event;

import com.weather.pangea.layer.Layer;

import net.jcip.annotations.Immutable;

/**
 * A layer now shows another time.
 */
@Immutable
public class LayerTimeChangeEvent {
    private final Layer layer;
    private final long time;

    public LayerTimeChangeEvent(Layer layer, long time) {
        this.layer = layer;
        this.time = time;
    }

    public Layer getLayer() {
        return layer;
    }

    public long getTime() {
        return time;
    }
}
