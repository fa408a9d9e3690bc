package com.weather.pangea.layer.tile.cache;

import com.weather.pangea.dal.TileTimeKey;

import javax.annotation.Nullable;

/**
 * Told when an entry leaves a {@link TileLruCacheManager}, so that what the entry holds can be
 * released. Called outside the cache's lock.
 *
 * @param <T> the type of the cached values
 */
public interface OnCacheEntryRemovedListener<T> {

    /**
     * @param evicted true if the cache let the entry go (to keep within its size or by a trim),
     *                false if it was replaced by a new value for the same key
     * @param key the key of the entry
     * @param oldValue the value that left the cache
     * @param newValue the value that replaced it, or null if none did
     */
    void entryRemoved(boolean evicted, TileTimeKey key, T oldValue, @Nullable T newValue);
}
