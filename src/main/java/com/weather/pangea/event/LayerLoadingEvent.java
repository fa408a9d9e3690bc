package com.weather.pangea.event;

import com.weather.pangea.layer.Layer;

import net.jcip.annotations.Immutable;

/**
 * The layer started loading the data for its time.
 */
@Immutable
public class LayerLoadingEvent {
    private final Layer layer;

    /**
     * Carries only the layer, held as given; no time or data comes with it.
     */
    public LayerLoadingEvent(Layer layer) {
        this.layer = layer;
    }

    public Layer getLayer() {
        return layer;
    }
}
