/*
 * Stand-in for the Mapbox Maps SDK for Android's GeoJSON source (com.mapbox.mapboxsdk.style.sources.GeoJsonSource):
 * keeps the features it is given, which the stand-in map's queryRenderedFeatures looks through.
 */
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A source whose features are given by the app.
 */
public class GeoJsonSource extends Source {

    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    /**
     * Replaces the source's features.
     */
    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> given = featureCollection.features();
        features = given == null ? Collections.<Feature>emptyList() : new ArrayList<>(given);
    }

    /**
     * @param filter not supported by the stand-in: all features are returned
     * @return the source's features, in the order given
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        return Collections.unmodifiableList(features);
    }
}
