/*
 * Answers touch and area queries for a layer by asking its VectorTileRenderer for features. Each
 * returned feature is stamped with this layer, so callers can trace a hit back to its owner. Only
 * the single-touch lookup honors the clickable flag.
 */
package com.weather.pangea.mapbox.layer.vector;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.layer.AbstractLayer;
import com.weather.pangea.layer.overlay.FeatureFinder;
import com.weather.pangea.layer.overlay.VectorFinder;
import com.weather.pangea.mapbox.renderer.vector.VectorTileRenderer;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base for vector tile layers. Looks up features through its vector tile renderer.
 */
@NotThreadSafe
class AbstractVectorTileLayer extends AbstractLayer<VectorTileRenderer> implements VectorFinder, FeatureFinder {

    private final boolean clickable;

    protected AbstractVectorTileLayer(String layerId, VectorTileRenderer tiledVectorRenderer, boolean clickable) {
        super(layerId, tiledVectorRenderer);
        this.clickable = clickable;
    }

    @Override
    @CheckForNull
    public Feature findVectorTouchedAt(LatLng latLng) {
        // A non-clickable layer reports no touch hit, though findVectorsAt and findFeaturesAt
        // still return features.
        if (!clickable) {
            return null;
        }
        Feature feature = renderer.getVectorTouchedAt(latLng);
        if (feature != null) {
            feature.setLayer(this);
        }
        return feature;
    }

    @Override
    public List<Feature> findVectorsAt(LatLng latLng) {
        // The renderer's own list is returned after each feature in it has its layer set.
        List<Feature> features = renderer.getVectorsAt(latLng);
        for (Feature feature : features) {
            feature.setLayer(this);
        }
        return features;
    }

    @Override
    public Collection<Feature> findFeaturesAt(LatLngBounds latLngBounds) {
        List<Feature> features = renderer.getVectorsAt(latLngBounds);
        Collection<Feature> found = new ArrayList<>(features.size());
        for (Feature f : features) {
            // Only features that intersect the bounds are kept and tagged with this layer; the
            // others are dropped.
            if (f.intersects(latLngBounds)) {
                found.add(f);
                f.setLayer(this);
            }
        }
        return found;
    }
}
