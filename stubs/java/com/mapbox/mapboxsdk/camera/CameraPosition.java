/*
 * Stand-in for the Mapbox Maps SDK for Android's camera position (com.mapbox.mapboxsdk.camera.CameraPosition): the
 * point the map is centred on and its zoom (no bearing or tilt: the stand-in map neither rotates nor tilts).
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Where the map's camera looks from.
 */
public final class CameraPosition {

    /** The point at the centre of the map. */
    public final LatLng target;
    /** The zoom level: the world is 512 * 2^zoom pixels wide (at density 1). */
    public final double zoom;

    CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + '}';
    }

    /**
     * Builds a camera position.
     */
    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private double zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
