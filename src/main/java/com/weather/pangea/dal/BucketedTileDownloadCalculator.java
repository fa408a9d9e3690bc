/*
 * Picks a target level of detail by snapping the offset screen zoom to the highest configured
 * bucket that does not exceed it, and uses the smallest bucket as the "ok" level. The constructor
 * checks that the buckets are non-negative and strictly descending, then splits off the last,
 * smallest bucket. The "ok" lookups always use that bucket. The target lookups wrap the on-screen
 * and surrounding strategies so that a product whose target level equals its clamped "ok" level
 * yields no downloads, because the "ok" lookups already request that level.
 */
package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public class BucketedTileDownloadCalculator extends AbstractTileDownloadCalculator {
    /**
     * Both target strategies are filtered, so target downloads skip any product whose level
     * matches the level the "ok" lookups already request.
     */
    private final DownloadParamsFunction targetOnScreenFunction = new OkFilteredDownloadParamsFunction(ON_SCREEN_FUNCTION);
    private final DownloadParamsFunction targetOffscreenFunction = new OkFilteredDownloadParamsFunction(SURROUNDING_FUNCTION);

    private final int zoomOffset;
    /**
     * Holds every bucket except the smallest, still in descending order, and
     * getTargetLevelOfDetail scans it first.
     */
    private final List<Integer> allBucketsButLast;
    /**
     * The smallest bucket serves as both the "ok" level and the fallback target level.
     */
    private final int lastBucket;

    /**
     * @param zoomOffset offset added to the screen zoom before picking a bucket
     * @param buckets the buckets, non negative and sorted in strictly descending order
     */
    public BucketedTileDownloadCalculator(int zoomOffset, List<Integer> buckets) {
        Preconditions.checkNotNull(buckets, "buckets cannot be null");
        Preconditions.checkArgument(!buckets.isEmpty(), "most have at least one bucket");
        List<Integer> sortedBuckets = new ArrayList<>(buckets);
        int lastValue = sortedBuckets.get(0);
        Preconditions.checkArgument(lastValue >= 0, "buckets cannot be negative");
        // Each bucket after the first is checked against its predecessor. For example, [12, 8, 4]
        // passes, [8, 8] fails because it is not strictly lower, and [4, 8] fails. With a single
        // bucket the loop does not run.
        for (Integer bucket: sortedBuckets.subList(1, buckets.size()) ) {
            Preconditions.checkArgument(bucket >= 0, "buckets cannot be negative");
            Preconditions.checkArgument(bucket < lastValue, "buckets is not correctly sorted, found %s followed by %s", lastValue, bucket);
            lastValue = bucket;
        }

        this.zoomOffset = zoomOffset;
        // With one bucket, allBucketsButLast is empty and every target level is that bucket
        // clamped to the product.
        this.allBucketsButLast = Collections.unmodifiableList(sortedBuckets.subList(0, sortedBuckets.size() - 1));
        this.lastBucket = sortedBuckets.get(sortedBuckets.size() - 1);
    }

    @Override
    public int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds) {
        Preconditions.checkNotNull(bounds, "bounds cannot be null");
        Preconditions.checkNotNull(info, "info cannot be null");
        // For example, zoom 9 with offset -1 gives an adjusted zoom of 8.
        int adjustedZoom = bounds.getZoom() + zoomOffset;

        // Take buckets [12, 8, 4] with an adjusted zoom of 9, where clamping leaves the buckets
        // unchanged. 12 is above 9, so it is skipped, and 8 is returned. At zoom 3 every bucket is
        // skipped and the method falls through to the last one. The comparison uses the clamped
        // bucket value.
        for (Integer bucket: allBucketsButLast) {
            int snappedToZoomLevelBucket = ProductUtils.clampLevelOfDetail(bucket, info);
            if (snappedToZoomLevelBucket <= adjustedZoom) {
                return snappedToZoomLevelBucket;
            }
        }
        // The last bucket is returned even when it is above the adjusted zoom, so the result can
        // exceed that zoom.
        return ProductUtils.clampLevelOfDetail(lastBucket, info);
    }

    @Override
    public Collection<TileDownloadParameters> getOkVisibleDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        Preconditions.checkNotNull(request, "request cannot be null");
        Preconditions.checkNotNull(productInfoMap, "info cannot be null");
        // "Ok" on-screen downloads always start from lastBucket, and getDownloadParameters then
        // clamps it for each product.
        return getDownloadParameters(request, lastBucket, productInfoMap, ON_SCREEN_FUNCTION);
    }

    @Override
    public Collection<TileDownloadParameters> getOkOffscreenDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        Preconditions.checkNotNull(request, "request cannot be null");
        Preconditions.checkNotNull(productInfoMap, "info cannot be null");
        // "Ok" off-screen downloads use the non-bounded strategy rather than the surrounding one
        // used for target off-screen downloads.
        return getDownloadParameters(request, lastBucket, productInfoMap, OFF_SCREEN_FUNCTION);
    }

    @Override
    public Collection<TileDownloadParameters> getTargetVisibleDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        Preconditions.checkNotNull(request, "request cannot be null");
        Preconditions.checkNotNull(productInfoMap, "info cannot be null");
        return getDownloadParameters(request, request.getTargetLevelOfDetail(), productInfoMap, targetOnScreenFunction);
    }

    @Override
    public Collection<TileDownloadParameters> getTargetOffscreenDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        Preconditions.checkNotNull(request, "request cannot be null");
        Preconditions.checkNotNull(productInfoMap, "info cannot be null");
        return getDownloadParameters(request, request.getTargetLevelOfDetail(), productInfoMap, targetOffscreenFunction);
    }

    /**
     * This is a non-static inner class, so it can read the enclosing instance's lastBucket.
     */
    private final class OkFilteredDownloadParamsFunction implements DownloadParamsFunction {
        private final DownloadParamsFunction delegate;
        OkFilteredDownloadParamsFunction(DownloadParamsFunction delegate) {
            this.delegate = delegate;
        }

        @Override
        public Collection<TileDownloadParameters> getDownloadParametersFor(TileRequest request, int levelOfDetail, Map<ProductIdentifier, ProductInfo> productInfoMap) {
            // Reads the only product in the single-entry map supplied by getDownloadParameters,
            // and throws NoSuchElementException on an empty map. For example, if lastBucket 4
            // clamps to 5 for a product and the target level is also 5, nothing is returned.
            int okZoomLevel = ProductUtils.clampLevelOfDetail(lastBucket, productInfoMap.values().iterator().next());
            if (levelOfDetail == okZoomLevel) {
                return Collections.emptyList();
            }
            return delegate.getDownloadParametersFor(request, levelOfDetail, productInfoMap);
        }
    }

}
