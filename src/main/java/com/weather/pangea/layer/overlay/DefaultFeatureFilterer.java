package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Keeps every feature: the map draws those in view, and a layer renders again only when its features
 * change, not on each camera move.
 */
@Immutable
public class DefaultFeatureFilterer implements FeatureFilterer {

    @Override
    public List<Feature> filter(Iterable<Feature> features, ScreenBounds screenBounds) {
        // A copy, since the sorter may reorder the list in place and the layer's features must
        // stay as they are.
        List<Feature> kept = new ArrayList<>();
        for (Feature feature : features) {
            kept.add(feature);
        }
        return kept;
    }
}
