/*
 * Wraps one non-null Mapbox style layer as a LayerGroup entry; LayerGroup.getIds casts every entry
 * to this type to read its layer's id.
 */
package com.weather.pangea.mapbox;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.weather.pangea.internal.Preconditions;

import net.jcip.annotations.Immutable;

/**
 * A Mapbox style layer in a {@link LayerGroup}.
 */
@Immutable
public class LayerGroupItem implements LayerGroupNode {
    private final Layer layer;

    public LayerGroupItem(Layer layer) {
        this.layer = Preconditions.checkNotNull(layer, "layer cannot be null");
    }

    public Layer getLayer() {
        return layer;
    }
}
