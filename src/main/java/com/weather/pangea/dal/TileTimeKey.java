/*
 * Pairs a tile with a request time as a map-key value. Both parts are required and final, and keys
 * compare and hash by both parts together.
 */
package com.weather.pangea.dal;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * A cache key: a tile at a request time.
 */
@Immutable
public class TileTimeKey {
    private final Tile tile;
    private final RequestTime time;

    /**
     * Wraps the bare millisecond time in a RequestTime with a null second argument.
     */
    public TileTimeKey(Tile tile, long time) {
        this(tile, new RequestTime(time, null));
    }

    public TileTimeKey(Tile tile, RequestTime time) {
        this.tile = Preconditions.checkNotNull(tile, "tile cannot be null");
        this.time = Preconditions.checkNotNull(time, "time cannot be null");
    }

    public Tile getTile() {
        return tile;
    }

    public RequestTime getTime() {
        return time;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain key.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TileTimeKey that = (TileTimeKey) o;
        return tile.equals(that.tile) && time.equals(that.time);
    }

    @Override
    public int hashCode() {
        // Hashes as 31 times the tile's hash plus the time's hash, matching equals on both parts.
        return 31 * tile.hashCode() + time.hashCode();
    }

    @Override
    public String toString() {
        return "TileTimeKey{tile=" + tile + ", time=" + time + '}';
    }
}
