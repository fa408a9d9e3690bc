package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.model.overlay.Overlay;

import java.util.List;

import javax.annotation.CheckForNull;

/**
 * A layer whose overlays can be hit tested.
 */
public interface OverlayFinder {

    /**
     * @return the topmost overlay touched at the location, or null
     */
    @CheckForNull
    Overlay findOverlayTouchedAt(LatLng location);

    /**
     * @return the overlays at the location, the topmost last
     */
    List<Overlay> findOverlaysAt(LatLng location);
}
