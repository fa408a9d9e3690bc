package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Keeps the features that are on screen.
 */
@Immutable
public class DefaultFeatureFilterer implements FeatureFilterer {

    @Override
    public List<Feature> filter(Iterable<Feature> features, ScreenBounds screenBounds) {
        List<Feature> visible = new ArrayList<>();
        for (Feature feature : features) {
            if (feature.intersects(screenBounds.getBounds())) {
                visible.add(feature);
            }
        }
        return visible;
    }
}
