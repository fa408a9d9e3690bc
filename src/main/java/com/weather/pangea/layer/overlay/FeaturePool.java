package com.weather.pangea.layer.overlay;

import com.weather.pangea.model.feature.Feature;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Shares one instance among equal features (same id) loaded in several tiles or times, so what a
 * layer sets on a feature (its computed values, details fetched later) holds for all of them. A
 * feature no one holds any more leaves the pool.
 */
@ThreadSafe
class FeaturePool {
    /**
     * Weak keys, and the value refers to the feature only weakly, so the pool by itself keeps no
     * feature alive.
     */
    private final Map<Feature, WeakReference<Feature>> pool = new WeakHashMap<>();

    /**
     * @return the pooled feature equal to the given one, which is pooled when there is none
     */
    synchronized Feature getFeature(Feature feature) {
        WeakReference<Feature> pooled = pool.get(feature);
        // The entry can outlive its feature; then the given feature takes its place.
        Feature existing = pooled == null ? null : pooled.get();
        if (existing != null) {
            return existing;
        }
        pool.put(feature, new WeakReference<>(feature));
        return feature;
    }
}
