package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.feature.Feature;

import java.util.List;

/**
 * Picks the features of a {@link FeatureLayer} that are to be drawn, the first step of a
 * {@link FeatureStylePipeline}.
 */
public interface FeatureFilterer {

    /**
     * @param features the layer's features
     * @param screenBounds what the map shows
     * @return the features to draw, in a list the caller may change
     */
    List<Feature> filter(Iterable<Feature> features, ScreenBounds screenBounds);
}
