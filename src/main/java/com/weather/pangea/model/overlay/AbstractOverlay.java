package com.weather.pangea.model.overlay;

import com.weather.pangea.model.feature.Feature;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * An overlay that may stand for a {@link Feature}: the one a feature layer's styler made it from, so
 * whoever gets the overlay (for instance from a touch) can reach the feature's data.
 */
public abstract class AbstractOverlay implements Overlay {
    @Nullable private final Feature feature;

    /**
     * Pass null for overlays not made from a feature. The overlay keeps a reference to the
     * feature, not a copy.
     */
    protected AbstractOverlay(@Nullable Feature feature) {
        this.feature = feature;
    }

    /**
     * @return the feature the overlay was made from, or null when it was not made from one
     */
    @CheckForNull
    public Feature getFeature() {
        return feature;
    }
}
