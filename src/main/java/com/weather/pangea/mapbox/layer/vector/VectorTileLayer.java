/*
 * Vector tile layer whose id, renderer and clickable flag come from a VectorTileLayerBuilder;
 * construction fails if the builder has no id or no renderer, and it adds nothing else to the
 * shared base.
 */
package com.weather.pangea.mapbox.layer.vector;

import com.weather.pangea.internal.Preconditions;

import net.jcip.annotations.NotThreadSafe;

/**
 * A vector tile layer built from a {@link VectorTileLayerBuilder}.
 */
@NotThreadSafe
public class VectorTileLayer extends AbstractVectorTileLayer {

    VectorTileLayer(VectorTileLayerBuilder builder) {
        super(
                Preconditions.checkNotNull(builder.getLayerId(), "layer must have an id."),
                Preconditions.checkNotNull(builder.getRenderer(), "renderer cannot be null."),
                builder.isClickable()
        );
    }
}
