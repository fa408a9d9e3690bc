/*
 * Ties a touched overlay to the touch event that found it, giving listeners both the overlay and
 * where on the map the touch was. Neither value is null-checked.
 */
package com.weather.pangea.event;

import com.weather.pangea.model.overlay.Overlay;

import net.jcip.annotations.Immutable;

/**
 * An overlay was touched.
 */
@Immutable
public class OverlayTouchedEvent {
    private final Overlay overlay;
    private final MapTouchEvent touchEvent;

    public OverlayTouchedEvent(Overlay overlay, MapTouchEvent touchEvent) {
        this.overlay = overlay;
        this.touchEvent = touchEvent;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public MapTouchEvent getTouchEvent() {
        return touchEvent;
    }
}
