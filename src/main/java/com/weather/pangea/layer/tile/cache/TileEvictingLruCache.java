package com.weather.pangea.layer.tile.cache;

import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.internal.Preconditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * A least recently used store of values by tile and time, holding at most its size of entries
 * that may be evicted: entries its owner keeps (see {@link EvictionPolicy}) stay even past the
 * size. Removed entries are handed back to the caller, which tells the listeners. Guarded by the
 * {@link TileLruCacheManager} that owns it.
 *
 * @param <T> the type of the cached values
 */
@NotThreadSafe
public class TileEvictingLruCache<T> {
    private final int maxSize;
    /**
     * In access order, so iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<TileTimeKey, T> entries = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * @param maxSize the number of entries kept before least recently used ones are evicted
     */
    public TileEvictingLruCache(int maxSize) {
        Preconditions.checkArgument(maxSize > 0, "maxSize must be positive, was %s", maxSize);
        this.maxSize = maxSize;
    }

    @CheckForNull
    T get(TileTimeKey key) {
        // In an access-ordered map a lookup moves the entry to the most recently used end, so gets
        // change which entries are evicted first.
        return entries.get(key);
    }

    /**
     * @return the value the key held before, or null
     */
    @CheckForNull
    T put(TileTimeKey key, T value) {
        // Counts as an access too. Nothing is trimmed here; the owner calls trimToSize afterwards.
        return entries.put(key, value);
    }

    /**
     * @return a copy of the entries, made without touching their order
     */
    Map<TileTimeKey, T> snapshot() {
        return new HashMap<>(entries);
    }

    /**
     * Evicts least recently used entries the policy lets go until the cache is within its size.
     *
     * @return the evicted entries
     */
    Map<TileTimeKey, T> trimToSize(EvictionPolicy policy) {
        // Keeps the eviction order, so listeners hear of the least recently used entries first.
        final Map<TileTimeKey, T> evicted = new LinkedHashMap<>();
        final Iterator<Map.Entry<TileTimeKey, T>> iterator = entries.entrySet().iterator();
        // Stops once the cache is within its size or every entry has been seen. Entries the policy
        // keeps are passed over, so the cache can stay over its size.
        while (entries.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<TileTimeKey, T> entry = iterator.next();
            if (policy.canEvict(entry.getKey())) {
                evicted.put(entry.getKey(), entry.getValue());
                // Removing through the iterator is the only way to change the map during this loop
                // without a ConcurrentModificationException.
                iterator.remove();
            }
        }
        return evicted;
    }

    /**
     * Removes every entry the policy lets go, whatever the size.
     *
     * @return the removed entries
     */
    Map<TileTimeKey, T> removeAll(EvictionPolicy policy) {
        final Map<TileTimeKey, T> removed = new LinkedHashMap<>();
        final Iterator<Map.Entry<TileTimeKey, T>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<TileTimeKey, T> entry = iterator.next();
            if (policy.canEvict(entry.getKey())) {
                removed.put(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        return removed;
    }

    /**
     * Says which entries may leave the cache.
     */
    interface EvictionPolicy {
        boolean canEvict(TileTimeKey key);
    }
}
