package com.weather.pangea.event;

import com.weather.pangea.layer.Layer;

import net.jcip.annotations.Immutable;

/**
 * The layer has the data for its time.
 */
@Immutable
public class LayerLoadedEvent {
    private final Layer layer;

    /**
     * Sent once the layer has the data for its time.
     */
    public LayerLoadedEvent(Layer layer) {
        this.layer = layer;
    }

    public Layer getLayer() {
        return layer;
    }
}
