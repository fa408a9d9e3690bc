package com.weather.pangea.dal;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Turns the results of the products combined for one tile into the results handed on.
 *
 * @param <TileDataT> the type of the tile data
 */
public interface TileResultCombineStrategy<TileDataT> {

    /**
     * Used when the combination cannot be made.
     *
     * @param status the status the results get (failed, filtered or no data)
     * @param mapOfResults the results by product type
     */
    Collection<TileResult<TileDataT>> combineWithoutData(TileResult.Status status, Map<Integer, TileResult<TileDataT>> mapOfResults);

    /**
     * @param data the combined data, null when the combination gave none
     * @param mapOfResults the results by product type
     */
    Collection<TileResult<TileDataT>> combineWithData(@Nullable TileDataT data, Map<Integer, TileResult<TileDataT>> mapOfResults);
}
