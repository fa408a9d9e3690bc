/*
 * Stand-in for the Mapbox Maps SDK for Android's line layer (com.mapbox.mapboxsdk.style.layers.LineLayer): draws the
 * lines and polygon outlines of its source; the stand-in map draws nothing but finds them in
 * queryRenderedFeatures.
 */
package com.mapbox.mapboxsdk.style.layers;

/**
 * A style layer of lines from a source.
 */
public class LineLayer extends Layer {

    private final String sourceId;
    private String sourceLayer;

    public LineLayer(String id, String sourceId) {
        super(id);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * @param sourceLayer the layer of a vector source's tiles to draw
     */
    public void setSourceLayer(String sourceLayer) {
        this.sourceLayer = sourceLayer;
    }

    public LineLayer withProperties(PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
