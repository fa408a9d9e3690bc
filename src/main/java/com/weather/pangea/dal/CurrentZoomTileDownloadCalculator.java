package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductUtils;

import net.jcip.annotations.ThreadSafe;

/**
 * Target level of detail is based on the minimum requested zoom level and the actual zoom.  The larger of the
 * offset zoom and the minimum zoom is clamped to the product, and -1 is returned if the result is below the
 * minimum zoom.
 *
 */
@ThreadSafe
public class CurrentZoomTileDownloadCalculator extends AbstractTileDownloadCalculator {
    private final int minimumZoom;
    private final int offset;

    public CurrentZoomTileDownloadCalculator(int minimumZoom, int offset) {
        this.minimumZoom = minimumZoom;
        this.offset = offset;
    }

    @Override
    public int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds) {
        // With minimumZoom 5, offset 1 and zoom 3, the larger value is 5. If the product caps at
        // 4, clamping gives 4, which is below the minimum, so -1 is returned.
        int zoom = Math.max(bounds.getZoom() + offset, minimumZoom);
        zoom = ProductUtils.clampLevelOfDetail(zoom, info);
        return zoom < minimumZoom ? -1 : zoom;
    }
}
