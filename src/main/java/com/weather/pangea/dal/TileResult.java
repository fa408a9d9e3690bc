package com.weather.pangea.dal;

import com.weather.pangea.internal.Preconditions;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * The outcome of one tile download: what was asked for, how it went and the data (only for
 * {@link Status#COMPLETE}).
 *
 * @param <TileDataT> the type of the tile data
 */
@Immutable
public class TileResult<TileDataT> {

    /**
     * How a tile download ended.
     */
    public enum Status {
        /** The tile was downloaded and holds data. */
        COMPLETE,
        /** The server has the tile but there is no data in it. */
        NO_DATA,
        /** The download failed; it may be tried again. */
        FAILED,
        /** The tile was not downloaded because it was not needed any more. */
        FILTERED,
        /** The server does not serve the tile. */
        UNAVAILABLE
    }

    private final TileDownloadParameters tileDownloaded;
    private final Status status;
    @Nullable private final TileDataT tileData;

    /**
     * The tile and the status are required; only the data may be null.
     */
    public TileResult(TileDownloadParameters tileDownloaded, Status status, @Nullable TileDataT tileData) {
        this.tileDownloaded = Preconditions.checkNotNull(tileDownloaded, "tileDownloaded cannot be null");
        this.status = Preconditions.checkNotNull(status, "status cannot be null");
        // The data is not checked against the status, so null may come with any status.
        this.tileData = tileData;
    }

    public TileDownloadParameters getTileDownloaded() {
        return tileDownloaded;
    }

    public Status getStatus() {
        return status;
    }

    @CheckForNull
    public TileDataT getTileData() {
        return tileData;
    }

    @Override
    public String toString() {
        // Leaves out the tile data, so the text stays short whatever the data holds.
        return "TileResult{tileDownloaded=" + tileDownloaded + ", status=" + status + '}';
    }
}
