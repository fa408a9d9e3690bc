package com.weather.pangea.dal;

/**
 * Downloads single tiles.
 *
 * @param <TileDataT> the type of the tile data
 */
public interface TileDownloader<TileDataT> {

    /**
     * @param parameters what to download
     * @param userData the user data of the request the tile belongs to
     * @return the result of the download
     */
    TileResult<TileDataT> download(TileDownloadParameters parameters, Object userData);
}
