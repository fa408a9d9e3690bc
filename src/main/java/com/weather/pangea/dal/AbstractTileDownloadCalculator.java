/*
 * Turns a tile request into download parameters for each product, first clamping the level of
 * detail to each product and then handing it to a strategy that asks the TileRequest for bounded,
 * non-bounded or surrounding downloads. getDownloadParameters walks the product map, calls the
 * chosen strategy once per entry with a single-entry map, and concatenates what it returns.
 * Subclasses supply getTargetLevelOfDetail. Here the "ok" lookups return nothing, and the target
 * lookups use the request's own target level with the on-screen or surrounding strategy. The three
 * shared strategy instances hold no state.
 */
package com.weather.pangea.dal;

import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides basic functionality for all TileDownloadCalculators.
 *
 */
@ThreadSafe
public abstract class AbstractTileDownloadCalculator implements TileDownloadCalculator {

    /**
     * Produces the download parameters of a request for a level of detail and a set of products.
     */
    @ThreadSafe
    protected interface DownloadParamsFunction {
        /**
         * When called through getDownloadParameters, the map holds exactly one product, and
         * levelOfDetail has already been clamped to that product.
         */
        Collection<TileDownloadParameters> getDownloadParametersFor(TileRequest request, int levelOfDetail, Map<ProductIdentifier, ProductInfo> productInfoMap);
    }

    /**
     * Bounded downloads serve on-screen lookups, non-bounded ones serve off-screen "ok" lookups in
     * subclasses, and surrounding ones serve target off-screen lookups.
     */
    protected static final DownloadParamsFunction ON_SCREEN_FUNCTION = new BoundedDownloadParamsFunction();

    protected static final DownloadParamsFunction OFF_SCREEN_FUNCTION = new NonBoundedDownloadParamsFunction();

    protected static final DownloadParamsFunction SURROUNDING_FUNCTION = new SurroundingDownloadParamsFunction();

    /**
     * The level is clamped separately for each product, so products in one call may be asked for
     * at different levels. An empty map gives an empty list.
     */
    protected Collection<TileDownloadParameters> getDownloadParameters(TileRequest request, int levelOfDetail, Map<ProductIdentifier, ProductInfo> productInfoMap, DownloadParamsFunction function) {
        Collection<TileDownloadParameters> tileDownloadParametersList = new ArrayList<>();

        for (Map.Entry<ProductIdentifier, ProductInfo> entry : productInfoMap.entrySet()) {
            ProductInfo info = entry.getValue();

            // The single-entry map keeps each call scoped to the one product whose clamped level
            // is passed. BucketedTileDownloadCalculator's filter relies on this when it reads the
            // map's first value.
            tileDownloadParametersList.addAll(function.getDownloadParametersFor(
                    request,
                    ProductUtils.clampLevelOfDetail(levelOfDetail, info),
                    Collections.singletonMap(entry.getKey(), info)
            ));
        }
        return tileDownloadParametersList;
    }

    @Override
    public Collection<TileDownloadParameters> getOkVisibleDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        // These calculators have no separate "ok" level, so both "ok" lookups return an immutable
        // empty list unless a subclass overrides them.
        return Collections.emptyList();
    }

    @Override
    public Collection<TileDownloadParameters> getOkOffscreenDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        return Collections.emptyList();
    }

    @Override
    public Collection<TileDownloadParameters> getTargetVisibleDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        // The target level is read from the request here, not recomputed from the screen bounds.
        return getDownloadParameters(request, request.getTargetLevelOfDetail(), productInfoMap, ON_SCREEN_FUNCTION);
    }

    @Override
    public Collection<TileDownloadParameters> getTargetOffscreenDownloads(TileRequest request, Map<ProductIdentifier, ProductInfo> productInfoMap) {
        return getDownloadParameters(request, request.getTargetLevelOfDetail(), productInfoMap, SURROUNDING_FUNCTION);
    }

    private static final class NonBoundedDownloadParamsFunction implements DownloadParamsFunction {
        @Override
        public Collection<TileDownloadParameters> getDownloadParametersFor(TileRequest request, int levelOfDetail, Map<ProductIdentifier, ProductInfo> productInfoMap) {
            return request.getNonBoundedDownloads(levelOfDetail, productInfoMap);
        }
    }

    private static final class SurroundingDownloadParamsFunction implements DownloadParamsFunction {
        @Override
        public Collection<TileDownloadParameters> getDownloadParametersFor(TileRequest request, int levelOfDetail, Map<ProductIdentifier, ProductInfo> productInfoMap) {
            return request.getSurroundingDownloads(levelOfDetail, productInfoMap);
        }
    }

    private static final class BoundedDownloadParamsFunction implements DownloadParamsFunction {
        @Override
        public Collection<TileDownloadParameters> getDownloadParametersFor(TileRequest request, int levelOfDetail, Map<ProductIdentifier, ProductInfo> productInfoMap) {
            return request.getBoundedDownloads(levelOfDetail, productInfoMap);
        }
    }
}
