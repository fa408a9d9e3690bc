/*
 * Stand-in for the Mapbox Maps SDK for Android's style layer (com.mapbox.mapboxsdk.style.layers.Layer).
 * The real SDK draws through its own native GL engine and cannot run on a JVM; this keeps only
 * what the project calls: a layer known to the map's style by its id, with the properties set on it.
 */
package com.mapbox.mapboxsdk.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A layer of the map's style.
 */
public abstract class Layer {

    private final String id;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    /**
     * @return the id the layer is known by in the style
     */
    public String getId() {
        return id;
    }

    /**
     * Sets layout and paint properties; a property set again is replaced.
     */
    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value.value);
        }
    }
}
