/*
 * Stand-in for the Mapbox Maps SDK for Android's symbol layer (com.mapbox.mapboxsdk.style.layers.SymbolLayer): draws
 * the point features of its source as icons; the stand-in map draws nothing but finds them in
 * queryRenderedFeatures.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * A style layer of icons at the points of a source.
 */
public class SymbolLayer extends Layer {

    private final String sourceId;

    public SymbolLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public SymbolLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
