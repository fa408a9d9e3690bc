package com.weather.pangea.layer.overlay;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * The features of a {@link FeatureLayer}, in the order they were added; each feature (by its id) once.
 * The changing calls report whether the set changed.
 */
@NotThreadSafe
class FeatureSet {
    /**
     * Insertion order, and equals decides duplicates, so adding a feature again neither duplicates
     * nor moves it.
     */
    private final Set<Feature> features = new LinkedHashSet<>();

    /**
     * @param eventBus the map's event bus (the set posts nothing on it)
     */
    FeatureSet(EventBus eventBus) {
        Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
    }

    boolean addFeatures(Iterable<Feature> toAdd) {
        boolean changed = false;
        for (Feature feature : toAdd) {
            // |= keeps the loop going, so every feature is added even after the first change.
            changed |= features.add(feature);
        }
        return changed;
    }

    boolean removeFeatures(Iterable<Feature> toRemove) {
        boolean changed = false;
        for (Feature feature : toRemove) {
            changed |= features.remove(feature);
        }
        return changed;
    }

    boolean clear() {
        // Clearing an empty set reports no change.
        boolean changed = !features.isEmpty();
        features.clear();
        return changed;
    }

    Iterable<Feature> getFeatures() {
        // A read-only view, not a copy: it follows later changes, and iterating it while the set
        // changes fails.
        return Collections.unmodifiableSet(features);
    }

    /**
     * @return the features that meet the bounds
     */
    Collection<Feature> findFeaturesAt(LatLngBounds bounds) {
        Collection<Feature> found = new ArrayList<>();
        for (Feature feature : features) {
            if (feature.intersects(bounds)) {
                found.add(feature);
            }
        }
        return found;
    }
}
