package com.weather.pangea.map;

import com.weather.pangea.layer.Layer;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * Touch handling of a map's layers: once registered, each {@link com.weather.pangea.event.MapTouchEvent}
 * or {@link com.weather.pangea.event.MapLongTouchEvent} posted on the map's event bus is hit tested
 * against the layers, topmost first, and a hit posts an
 * {@link com.weather.pangea.event.OverlayTouchedEvent} (or its long, vector variants).
 */
@NotThreadSafe
public class OverlayTouchSupport {
    private final OverlayTouchHandler touchHandler;

    /**
     * @param eventBus the map's event bus
     * @param layers the map's layers, bottom first; the list is read at each touch, so the map may change it
     */
    public OverlayTouchSupport(EventBus eventBus, List<? extends Layer> layers) {
        // The finder reads the layer list at each touch, not here.
        touchHandler = new OverlayTouchHandler(eventBus, new LayerVectorOverlayFinder(layers));
    }

    /**
     * Touches are hit tested only between register and unregister.
     */
    public void register() {
        touchHandler.register();
    }

    public void unregister() {
        touchHandler.unregister();
    }
}
