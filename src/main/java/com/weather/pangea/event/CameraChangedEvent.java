/*
 * Carries the screen bounds of the map's new view, stored as given without a null check.
 */
package com.weather.pangea.event;

import com.weather.pangea.geom.ScreenBounds;

import net.jcip.annotations.Immutable;

/**
 * The map's view has changed.
 */
@Immutable
public class CameraChangedEvent {
    private final ScreenBounds screenBounds;

    public CameraChangedEvent(ScreenBounds screenBounds) {
        this.screenBounds = screenBounds;
    }

    public ScreenBounds getScreenBounds() {
        return screenBounds;
    }
}
