package com.belronor.mapsdk.map;

import com.belronor.wxlib.map.settings.rasterlayer.Layer;

import java.util.Collections;
import java.util.List;

/**
 * The raster layer a map shows: the configured layer and the products shown for the map's time
 * display mode.
 */
public class WSIMapRasterLayer {

    private final Layer mLayer;
    private final List<String> mProductIds;

    public WSIMapRasterLayer(final Layer layer, final List<String> productIds) {
        mLayer = layer;
        // Only a read-only view is kept: callers of getProductIds cannot change it, but later
        // changes to the given list still show through.
        mProductIds = Collections.unmodifiableList(productIds);
    }

    public List<String> getProductIds() {
        return mProductIds;
    }

    @Override
    public String toString() {
        return "WSIMapRasterLayer " + mLayer.getLayerIdentifier() + " " + mProductIds;
    }
}
