package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductUtils;

import net.jcip.annotations.Immutable;

/**
 * Downloads a product at level of detail 0 (one tile for the world) whatever the zoom, or at the
 * product's lowest level when it starts above 0. Suits data that is not tiled.
 */
@Immutable
public class ZeroTileDownloadCalculator extends AbstractTileDownloadCalculator {

    @Override
    public int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds) {
        // The bounds are ignored. The clamp lifts 0 to the product's lowest level, e.g. a product
        // starting at 2 gets 2.
        return ProductUtils.clampLevelOfDetail(0, info);
    }
}
