/*
 * Carries a layer and its new product info keyed by product identifier. The layer is stored as
 * given, and the map is kept as a snapshot taken at construction.
 */
package com.weather.pangea.event;

import com.weather.pangea.layer.Layer;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A layer has new info for its products.
 */
@Immutable
public class LayerProductInfoChangedEvent {
    private final Layer layer;
    private final Map<ProductIdentifier, ProductInfo> productInfoMap;

    public LayerProductInfoChangedEvent(Layer layer, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        this.layer = layer;
        // Copies the map before wrapping it, so later changes to the caller's map do not show
        // through and listeners cannot modify the event's map.
        this.productInfoMap = Collections.unmodifiableMap(new HashMap<>(productInfoMap));
    }

    public Layer getLayer() {
        return layer;
    }

    public Map<ProductIdentifier, ProductInfo> getProductInfoMap() {
        return productInfoMap;
    }
}
