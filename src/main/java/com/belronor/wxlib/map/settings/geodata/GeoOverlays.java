package com.belronor.wxlib.map.settings.geodata;

import java.util.Collections;
import java.util.List;

/**
 * The geo overlays a map can show.
 */
public class GeoOverlays {

    private final List<GeoOverlay> mAvailableGeoOverlays;

    GeoOverlays(final List<GeoOverlay> availableGeoOverlays) {
        // The list is wrapped, not copied, so later changes to the caller's list still show
        // through this view.
        mAvailableGeoOverlays = Collections.unmodifiableList(availableGeoOverlays);
    }

    /**
     * @return the configured overlays, in the configuration's order
     */
    public List<GeoOverlay> getAvailableGeoOverlays() {
        return mAvailableGeoOverlays;
    }
}
