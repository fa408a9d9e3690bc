/*
 * Sets the target level of detail to the last pyramid entry, scanning from the end, that does not
 * exceed the screen zoom. It returns -1 when the zoom is below the product's minimum level of
 * detail.
 */
package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class PyramidTileDownloadCalculator extends AbstractTileDownloadCalculator {
    @Override
    public int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds) {
        Preconditions.checkNotNull(bounds, "bounds cannot be null");
        Preconditions.checkNotNull(info, "info cannot be null");
        ProductMetaData metaData = info.getMetaData();
        // For example, a minimum of 3 and zoom 2 gives -1.
        if (metaData.getMinimumLevelOfDetail() > bounds.getZoom()) {
            return -1;
        }
        // highest pyramid level that does not exceed the zoom
        for (int i = metaData.getPyramid().size() - 1; i >= 0; i--) {
            if (metaData.getPyramid().get(i) <= bounds.getZoom()) {
                return metaData.getPyramid().get(i);
            }
        }
        // Reached when no entry is at or below the zoom, so the result can exceed the zoom. An
        // empty pyramid throws here.
        return metaData.getPyramid().get(0);
    }
}
