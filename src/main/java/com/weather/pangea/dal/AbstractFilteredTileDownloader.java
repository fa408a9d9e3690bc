package com.weather.pangea.dal;

import com.weather.pangea.internal.Preconditions;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link TileDownloader} that skips some downloads: a tile that {@link #shouldFilter} picks gets a
 * result with the filtered status and no data, the others go to the delegate.
 *
 * @param <TileDataT> the type of the tile data
 */
@ThreadSafe
public abstract class AbstractFilteredTileDownloader<TileDataT> implements TileDownloader<TileDataT> {
    private final TileDownloader<TileDataT> delegate;
    private final TileResult.Status statusForFiltered;

    protected AbstractFilteredTileDownloader(TileDownloader<TileDataT> delegate, TileResult.Status statusForFiltered) {
        // Both are checked at construction, so download never meets a null delegate or status.
        this.delegate = Preconditions.checkNotNull(delegate, "delegate cannot be null");
        this.statusForFiltered = Preconditions.checkNotNull(statusForFiltered, "statusForFiltered cannot be null");
    }

    @Override
    public TileResult<TileDataT> download(TileDownloadParameters parameters, Object userData) {
        // shouldFilter runs on whatever thread calls download, so an implementation must be
        // thread-safe like the class.
        if (shouldFilter(parameters, userData)) {
            // The delegate is not called for a filtered tile, so no request is made for it.
            return new TileResult<>(parameters, statusForFiltered, null);
        }
        return delegate.download(parameters, userData);
    }

    /**
     * @return true when the tile is not to be downloaded
     */
    protected abstract boolean shouldFilter(TileDownloadParameters toFilter, Object userData);
}
