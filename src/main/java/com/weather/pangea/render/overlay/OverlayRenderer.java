package com.weather.pangea.render.overlay;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.model.overlay.Overlay;
import com.weather.pangea.render.Renderer;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A {@link Renderer} that draws a set of {@link Overlay}s and finds the ones at a location. Changes
 * to the set are drawn once {@link #processUpdates()} runs.
 */
public interface OverlayRenderer extends Renderer {

    /**
     * Replaces the overlays drawn with the given ones.
     */
    void setOverlays(List<? extends Overlay> overlays);

    /**
     * Like every change to the set, this is drawn once processUpdates runs.
     */
    void addOverlay(Overlay overlay);

    void addAllOverlays(List<? extends Overlay> overlays);

    void removeOverlay(Overlay overlay);

    void removeAllOverlays(List<? extends Overlay> overlays);

    /**
     * Removes every overlay; the map clears at the next processUpdates.
     */
    void clearOverlays();

    /**
     * Draws the changes made to the overlays since the last call.
     */
    void processUpdates();

    /**
     * @param location the touched location
     * @param opacityThreshold the opacity from which an overlay's pixel counts as touched
     * @return the topmost overlay touched at the location, or null
     */
    @CheckForNull
    Overlay getOverlayTouchedAt(LatLng location, float opacityThreshold);

    /**
     * @param location the location
     * @param opacityThreshold the opacity from which an overlay's pixel counts as being there
     * @return the overlays at the location, the topmost last
     */
    List<Overlay> getOverlaysAt(LatLng location, float opacityThreshold);
}
