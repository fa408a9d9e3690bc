/*
 * Maps the results of a combined download back to one result per product, so every product stays
 * in the output. combineWithoutData gives each result the given status and no data.
 * combineWithData gives the combined buffer to results of the primary type, an empty buffer to
 * other results that were complete, and no data to the rest.
 */
package com.weather.pangea.dal;

import com.weather.pangea.graphics.NativeBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link TileResultCombineStrategy} that keeps every product. The result of the primary type gets the combined data,
 * the others get an empty buffer if they were complete and no data otherwise.
 *
 */
@ThreadSafe
class KeepProductsTileResultCombineStrategy implements TileResultCombineStrategy<NativeBuffer> {

    private final int primaryType;

    KeepProductsTileResultCombineStrategy(int primaryType) {
        this.primaryType = primaryType;
    }

    @Override
    public Collection<TileResult<NativeBuffer>> combineWithoutData(TileResult.Status status, Map<Integer, TileResult<NativeBuffer>> mapOfResults) {
        // The output keeps the order in which the map's values are iterated.
        Collection<TileResult<NativeBuffer>> transformedResults = new ArrayList<>(mapOfResults.size());
        for (TileResult<NativeBuffer> result: mapOfResults.values()) {
            transformedResults.add(new TileResult<>(
                    result.getTileDownloaded(),
                    status,
                    null
            ));
        }
        return transformedResults;
    }

    @Override
    public Collection<TileResult<NativeBuffer>> combineWithData(@Nullable NativeBuffer data, Map<Integer, TileResult<NativeBuffer>> mapOfResults) {
        Collection<TileResult<NativeBuffer>> transformedResults = new ArrayList<>(mapOfResults.size());
        for (TileResult<NativeBuffer> result: mapOfResults.values()) {

            NativeBuffer buffer;

            // If several results share the primary type, they all get the same data reference.
            if (result.getTileDownloaded().getProductDownloadUnit().getProduct().getType() == primaryType) {
                buffer = data;
            } else {
                if (result.getStatus() == TileResult.Status.COMPLETE) {
                    // A zero-length buffer lets a completed secondary product stay COMPLETE while
                    // holding nothing. Secondary results with any other status end up as NO_DATA.
                    buffer = NativeBuffer.allocate(0);
                } else {
                    buffer = null;
                }
            }

            // A null combined buffer also turns the primary result into NO_DATA.
            boolean isNoData = buffer == null;
            TileResult.Status newStatus = isNoData ? TileResult.Status.NO_DATA : TileResult.Status.COMPLETE;
            transformedResults.add(new TileResult<>(
                    result.getTileDownloaded(),
                    newStatus,
                    buffer
            ));
        }
        return transformedResults;
    }
}
