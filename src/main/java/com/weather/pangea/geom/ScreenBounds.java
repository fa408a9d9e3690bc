/*
 * Pairs the visible latitude/longitude box with the map's integer zoom as a value object. The
 * bounds are required, the zoom is not range-checked, and the same bounds at different zooms are
 * different values.
 */
package com.weather.pangea.geom;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * What the map shows: the visible area and the map's zoom level.
 */
@Immutable
public class ScreenBounds {
    private final LatLngBounds bounds;
    private final int zoom;

    public ScreenBounds(LatLngBounds bounds, int zoom) {
        this.bounds = Preconditions.checkNotNull(bounds, "bounds cannot be null");
        this.zoom = zoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScreenBounds that = (ScreenBounds) o;
        return zoom == that.zoom && bounds.equals(that.bounds);
    }

    @Override
    public int hashCode() {
        // Combines the box's hash with the zoom, so the same box at zoom 4 and zoom 5 hashes one
        // apart, consistent with equals comparing both.
        return 31 * bounds.hashCode() + zoom;
    }

    @Override
    public String toString() {
        return "ScreenBounds{bounds=" + bounds + ", zoom=" + zoom + '}';
    }
}
