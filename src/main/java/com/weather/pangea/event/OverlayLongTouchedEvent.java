/*
 * Ties a held overlay to the long-touch event that found it, so listeners get both the overlay and
 * the touch's map position. Neither value is null-checked.
 */
package com.weather.pangea.event;

import com.weather.pangea.model.overlay.Overlay;

import net.jcip.annotations.Immutable;

/**
 * An overlay was touched and held.
 */
@Immutable
public class OverlayLongTouchedEvent {
    private final Overlay overlay;
    private final MapLongTouchEvent touchEvent;

    public OverlayLongTouchedEvent(Overlay overlay, MapLongTouchEvent touchEvent) {
        this.overlay = overlay;
        this.touchEvent = touchEvent;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public MapLongTouchEvent getTouchEvent() {
        return touchEvent;
    }
}
