package com.weather.pangea.dal;

import java.util.Collection;

/**
 * Receives the results of the tile downloads of a {@link TileRequest}, in batches.
 *
 * @param <TileDataT> the type of the tile data
 * @param <UserDataT> the type of the user data handed to the download
 */
public interface TileReceiver<TileDataT, UserDataT> {

    /**
     * @param tileResults results for the tiles of one batch (for instance all products of a tile)
     * @param request the request the tiles belong to
     * @param userData the user data given with the request
     */
    void onCompletion(Collection<TileResult<TileDataT>> tileResults, TileRequest request, UserDataT userData);
}
