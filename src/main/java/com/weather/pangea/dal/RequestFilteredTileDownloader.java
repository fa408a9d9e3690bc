package com.weather.pangea.dal;

import com.weather.pangea.internal.Preconditions;

import net.jcip.annotations.ThreadSafe;

/**
 * A downloader that filters requests using a {@link TileRequestFilterer} and its user data.
 *
 */
@ThreadSafe
class RequestFilteredTileDownloader<TileDataT> extends AbstractFilteredTileDownloader<TileDataT> {
    private final TileRequestFilterer<Object> filterer;
    private final Object userData;

    <UserDataT> RequestFilteredTileDownloader(TileRequestFilterer<UserDataT> filterer, Object userData, TileDownloader<TileDataT> delegate) {
        super(delegate, TileResult.Status.FILTERED);

        //noinspection unchecked
        this.filterer = (TileRequestFilterer<Object>) Preconditions.checkNotNull(filterer, "filterer cannot be null");
        this.userData = Preconditions.checkNotNull(userData, "userData cannot be null");
    }

    @Override
    protected boolean shouldFilter(TileDownloadParameters toFilter, Object data) {
        // Passes the user data given at construction, not the data argument. A tile is filtered
        // when the filterer finds its download no longer needed.
        return !filterer.isDownloadNeeded(toFilter, userData);
    }
}
