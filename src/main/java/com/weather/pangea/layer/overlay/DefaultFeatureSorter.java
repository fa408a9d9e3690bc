package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Orders features by time, so the latest are drawn on top; features without a time come first and
 * features of equal time keep their order.
 */
@Immutable
public class DefaultFeatureSorter implements FeatureSorter {
    private static final Comparator<Feature> BY_TIME = new Comparator<Feature>() {
        @Override
        public int compare(Feature first, Feature second) {
            Long firstTime = first.getTime();
            Long secondTime = second.getTime();
            if (firstTime == null || secondTime == null) {
                // Null times sort first: null against a time gives -1, a time against null 1, two
                // nulls 0.
                return firstTime == null ? (secondTime == null ? 0 : -1) : 1;
            }
            return firstTime.compareTo(secondTime);
        }
    };

    @Override
    public List<Feature> sort(List<Feature> features) {
        // Collections.sort is stable, so features of equal time keep their order.
        Collections.sort(features, BY_TIME);
        return features;
    }
}
