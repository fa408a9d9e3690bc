/*
 * Stand-in for the Mapbox Maps SDK for Android's style layer (com.mapbox.mapboxsdk.style.layers.Layer).
 * The real SDK draws through its own native GL engine and cannot run on a JVM; this keeps only
 * what the project calls: a layer known to the map's style by its id.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * A layer of the map's style.
 */
public abstract class Layer {

    private final String id;

    protected Layer(String id) {
        this.id = id;
    }

    /**
     * @return the id the layer is known by in the style
     */
    public String getId() {
        return id;
    }
}
