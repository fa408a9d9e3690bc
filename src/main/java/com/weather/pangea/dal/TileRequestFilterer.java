package com.weather.pangea.dal;

/**
 * Decides, just before a tile is downloaded, whether the download is still needed.
 *
 * @param <UserDataT> the type of the user data handed to the download
 */
public interface TileRequestFilterer<UserDataT> {

    /**
     * @return true when the tile must be downloaded, false when it can be skipped
     */
    boolean isDownloadNeeded(TileDownloadParameters parameters, UserDataT userData);
}
