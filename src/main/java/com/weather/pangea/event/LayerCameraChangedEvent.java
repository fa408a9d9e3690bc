/*
 * Carries the layer and the screen bounds it took in, both stored as given with no null checks, so
 * a listener can tell which layer saw which view.
 */
package com.weather.pangea.event;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.layer.Layer;

import net.jcip.annotations.Immutable;

/**
 * A layer has taken in a new view of the map.
 */
@Immutable
public class LayerCameraChangedEvent {
    private final Layer layer;
    private final ScreenBounds screenBounds;

    public LayerCameraChangedEvent(Layer layer, ScreenBounds screenBounds) {
        this.layer = layer;
        this.screenBounds = screenBounds;
    }

    public Layer getLayer() {
        return layer;
    }

    public ScreenBounds getScreenBounds() {
        return screenBounds;
    }
}
