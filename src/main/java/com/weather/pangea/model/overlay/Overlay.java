package com.weather.pangea.model.overlay;

/**
 * Something drawn over the map (a marker, line or shape) by an
 * {@link com.weather.pangea.render.overlay.OverlayRenderer}, which can also find the overlays at a
 * touched location.
 */
public interface Overlay {
}
