package com.weather.pangea.mapbox;

/**
 * An entry of a {@link LayerGroup}.
 */
public interface LayerGroupNode {
}
