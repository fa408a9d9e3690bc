/*
 * Replaces a set of combined results with one result for a new product derived from the primary
 * product's download. Both combine methods build the new parameters in createNewParameters and
 * return an empty list when the map holds no result for the primary type. The new product takes a
 * key made from the new type and the old key, and it keeps the old extra dimensions, request
 * times, tile, product info, weight and layer bounds.
 */
package com.weather.pangea.dal;

import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductKey;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class NewProductTileResultCombineStrategy<TileDataT> implements TileResultCombineStrategy<TileDataT> {
    private final int newProductType;
    private final Integer primaryProductType;

    NewProductTileResultCombineStrategy(int newProductType, int primaryProductType) {
        this.newProductType = newProductType;
        this.primaryProductType = primaryProductType;
    }

    @Override
    public Collection<TileResult<TileDataT>> combineWithoutData(TileResult.Status status, Map<Integer, TileResult<TileDataT>> mapOfResults) {
        TileDownloadParameters newParams = createNewParameters(mapOfResults);
        if (newParams == null) {
            return Collections.emptyList();
        }

        // The given status is passed through unchanged, with no data.
        return Collections.singletonList(new TileResult<>(
                newParams,
                status,
                null
        ));
    }

    @Override
    public Collection<TileResult<TileDataT>> combineWithData(@Nullable TileDataT data, Map<Integer, TileResult<TileDataT>> mapOfResults) {
        TileDownloadParameters newParams = createNewParameters(mapOfResults);
        if (newParams == null) {
            return Collections.emptyList();
        }
        // Null data gives NO_DATA and anything else gives COMPLETE, so the result for the single
        // product mirrors whether combining produced data.
        return Collections.singletonList(data == null ? new TileResult<TileDataT>(
                        newParams,
                        TileResult.Status.NO_DATA,
                        null) : new TileResult<>(
                        newParams,
                        TileResult.Status.COMPLETE,
                        data));
    }

    @CheckForNull
    private TileDownloadParameters createNewParameters(Map<Integer, TileResult<TileDataT>> mapOfResults) {
        // The map is keyed by product type, so this finds the primary product's result.
        TileResult<TileDataT> primaryResult = mapOfResults.get(primaryProductType);
        if (primaryResult == null) {
            return null;
        }
        TileDownloadParameters params = primaryResult.getTileDownloaded();

        ProductDownloadUnit oldDownload = params.getProductDownloadUnit();
        ProductIdentifier oldProduct = oldDownload.getProduct();

        // For example, new type 7 and old key K give "Combined key for 7 from K", using the old
        // key's string form.
        String formattedKey = "Combined key for " + newProductType + " from " + oldProduct.getProductKey();
        ProductKey productKey = new ProductKey(formattedKey);
        ProductIdentifier newProduct = new ProductIdentifier(productKey, oldProduct.getExtraDimensions(), newProductType);

        // The old download's request time is kept for the new product.
        ProductDownloadUnit newDownload = new ProductDownloadUnit(newProduct, oldDownload.getRequestTime());
        // The tile, the tile request time, product info, weight and layer bounds are copied so the
        // new result lines up with the primary tile.
        return new TileDownloadParametersBuilder()
                .setProductDownloadUnit(newDownload)
                .setTileRequestTime(params.getTileRequestTime())
                .setTile(params.getTile())
                .setProductInfo(params.getProductInfo())
                .setWeight(params.getWeight())
                .setLayerBounds(params.getLayerBounds())
                .build();
    }
}
