package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Turns a layer's features into the overlays to draw: filtered, then sorted, then styled, for what
 * the map shows. It cannot work before it knows that, so it gives no overlays until
 * {@link #setScreenBounds(ScreenBounds)} is called.
 */
@NotThreadSafe
class FeatureStylePipeline {
    private final FeatureFilterer filterer;
    private final FeatureSorter sorter;
    private final FeatureStyler styler;
    @Nullable private ScreenBounds screenBounds;

    FeatureStylePipeline(FeatureFilterer filterer, FeatureSorter sorter, FeatureStyler styler) {
        this.filterer = Preconditions.checkNotNull(filterer, "filterer cannot be null");
        this.sorter = Preconditions.checkNotNull(sorter, "sorter cannot be null");
        this.styler = Preconditions.checkNotNull(styler, "styler cannot be null");
    }

    void setScreenBounds(ScreenBounds screenBounds) {
        this.screenBounds = Preconditions.checkNotNull(screenBounds, "screenBounds cannot be null");
    }

    /**
     * @return true once the screen bounds are known
     */
    boolean canProcess() {
        return screenBounds != null;
    }

    /**
     * @return the overlays of the features, the topmost last; none before the screen bounds are known
     */
    List<Overlay> process(Iterable<Feature> features) {
        // Without the bounds the filterer and styler cannot be called; canProcess lets callers
        // wait for them.
        if (screenBounds == null) {
            return Collections.emptyList();
        }
        List<Overlay> overlays = new ArrayList<>();
        // The sorter gets the filterer's list and may reorder it in place; overlays are added in
        // sorted order so later features' overlays go on top.
        for (Feature feature : sorter.sort(filterer.filter(features, screenBounds))) {
            overlays.addAll(styler.style(feature, screenBounds));
        }
        return overlays;
    }
}
