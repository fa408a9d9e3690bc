package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import java.util.List;

/**
 * Orders the features a {@link FeatureFilterer} kept; the overlays of later features are drawn over
 * those of earlier ones.
 */
public interface FeatureSorter {

    /**
     * @param features the features to draw, which the sorter may reorder in place
     * @return the features in drawing order, the topmost last
     */
    List<Feature> sort(List<Feature> features);
}
