package com.weather.pangea.mapbox.renderer.vector;

import android.graphics.RectF;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.feature.GeoJsonFeatures;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Finds the features Mapbox draws in style layers within a rectangle of the map view.
 */
@Immutable
class VectorLayerSearcher {

    /**
     * @param layerIds the style layers to look in; none finds nothing
     * @return the features found, the topmost first
     */
    List<Feature> findVectors(MapboxMap map, RectF area, List<String> layerIds) {
        List<Feature> found = new ArrayList<>();
        // An empty id array would make Mapbox search every layer of the style.
        if (layerIds.isEmpty()) {
            return found;
        }
        for (com.mapbox.geojson.Feature feature
            : map.queryRenderedFeatures(area, layerIds.toArray(new String[layerIds.size()]))) {
            // Features found on the map carry no time.
            found.add(GeoJsonFeatures.toFeature(feature, null));
        }
        return found;
    }
}
