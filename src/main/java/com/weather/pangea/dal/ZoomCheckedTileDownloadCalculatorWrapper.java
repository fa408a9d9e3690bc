/*
 * Gates another download calculator by map zoom. The delegate computes the target level of detail
 * only while the zoom from the screen bounds lies in the inclusive range fixed at construction;
 * otherwise -1 is returned. The four download-list methods pass straight through unchanged. The
 * delegate and range are final and checked once in the constructor, so an instance never changes.
 */
package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collection;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Shows a product only while the map's zoom is within [minimumZoom, maximumZoom]; outside of it the
 * target level of detail is -1. Everything else is left to the wrapped calculator.
 */
@Immutable
public class ZoomCheckedTileDownloadCalculatorWrapper implements TileDownloadCalculator {
    private final TileDownloadCalculator delegate;
    private final int minimumZoom;
    private final int maximumZoom;

    public ZoomCheckedTileDownloadCalculatorWrapper(TileDownloadCalculator delegate, int minimumZoom, int maximumZoom) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate cannot be null");
        // Equal bounds are allowed and admit a single zoom: with min 5 and max 5, the product
        // shows only at zoom 5.
        Preconditions.checkArgument(minimumZoom <= maximumZoom, "minimumZoom (%s) cannot be greater than maximumZoom (%s)",
            minimumZoom, maximumZoom);
        this.minimumZoom = minimumZoom;
        this.maximumZoom = maximumZoom;
    }

    @Override
    public int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds) {
        // Both ends are inclusive. With min 3 and max 10, zoom 3 and zoom 10 reach the delegate,
        // while zoom 2 or 11 yields -1.
        if (bounds.getZoom() < minimumZoom || bounds.getZoom() > maximumZoom) {
            return -1;
        }
        return delegate.getTargetLevelOfDetail(info, bounds);
    }

    /**
     * The download lists are not filtered by zoom here; only the target level of detail is gated.
     */
    @Override
    public Collection<TileDownloadParameters> getOkVisibleDownloads(TileRequest request,
                                                                    Map<ProductIdentifier, ProductInfo> productInfoMap) {
        return delegate.getOkVisibleDownloads(request, productInfoMap);
    }

    @Override
    public Collection<TileDownloadParameters> getOkOffscreenDownloads(TileRequest request,
                                                                      Map<ProductIdentifier, ProductInfo> productInfoMap) {
        return delegate.getOkOffscreenDownloads(request, productInfoMap);
    }

    @Override
    public Collection<TileDownloadParameters> getTargetVisibleDownloads(TileRequest request,
                                                                        Map<ProductIdentifier, ProductInfo> productInfoMap) {
        return delegate.getTargetVisibleDownloads(request, productInfoMap);
    }

    @Override
    public Collection<TileDownloadParameters> getTargetOffscreenDownloads(TileRequest request,
                                                                          Map<ProductIdentifier, ProductInfo> productInfoMap) {
        return delegate.getTargetOffscreenDownloads(request, productInfoMap);
    }
}
