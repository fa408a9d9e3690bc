/*
 * Builds a Mapbox vector source from a TileJSON tile set made of the URL templates, a zoom range
 * and geographic bounds, under the given source id.
 */
package com.weather.pangea.mapbox.internal;

import android.support.annotation.RestrictTo;

import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.style.sources.VectorSource;
import com.weather.pangea.geom.LatLngBounds;

import net.jcip.annotations.Immutable;

/**
 * Makes Mapbox sources.
 */
@Immutable
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SourceFactory {
    /**
     * The TileJSON spec version the tile set declares.
     */
    private static final String TILE_JSON_VERSION = "2.1.0";

    /**
     * @return a source of the vector tiles at the URL templates, within the zoom range and bounds
     */
    public VectorSource createVectorSource(String id, int minLevelOfDetail, int maxLevelOfDetail, LatLngBounds bounds,
                                           String[] urlTemplates) {
        TileSet tileSet = new TileSet(TILE_JSON_VERSION, urlTemplates);
        tileSet.setMinZoom(minLevelOfDetail);
        tileSet.setMaxZoom(maxLevelOfDetail);
        // TileSet takes bounds as west, south, east, north floats, so the south-west longitude and
        // latitude come first, then the north-east pair.
        tileSet.setBounds((float) bounds.getSouthWest().getLongitude(), (float) bounds.getSouthWest().getLatitude(),
            (float) bounds.getNorthEast().getLongitude(), (float) bounds.getNorthEast().getLatitude());
        return new VectorSource(id, tileSet);
    }
}
