package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductUtils;

import net.jcip.annotations.Immutable;

/**
 * Radar motion is a coarse field: its tiles are downloaded a fixed number of levels below the
 * map's zoom, within the product's levels of detail.
 */
@Immutable
public class RadarMotionTileDownloadCalculator extends AbstractTileDownloadCalculator {
    private final int levelsBelowZoom;

    /**
     * @param levelsBelowZoom how many levels coarser than the map's zoom the motion tiles are
     */
    public RadarMotionTileDownloadCalculator(int levelsBelowZoom) {
        // Zero downloads the motion tiles at the map's own zoom.
        Preconditions.checkArgument(levelsBelowZoom >= 0, "levelsBelowZoom cannot be negative, was %s", levelsBelowZoom);
        this.levelsBelowZoom = levelsBelowZoom;
    }

    @Override
    public int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds) {
        // Math.max keeps the level non-negative before clamping to the product's levels. For
        // example, zoom 5 with 2 levels below gives 3, while zoom 1 gives 0 rather than -1.
        return ProductUtils.clampLevelOfDetail(Math.max(bounds.getZoom() - levelsBelowZoom, 0), info);
    }
}
