package com.weather.pangea.layer.tile.cache;

import android.annotation.SuppressLint;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.model.tile.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Keeps a layer's cached values by tile and time in a {@link TileEvictingLruCache}, and decides
 * which of them survive eviction: those of the survivor times (or within a survivor time range)
 * whose tile lies in the current bounds at the current level of detail or a coarser one. Every
 * value that leaves the cache is handed to the listeners, outside this manager's lock, which is
 * the manager itself (callers may synchronize on it to make a lookup and a put one step).
 *
 * @param <T> the type of the cached values
 */
@ThreadSafe
public class TileLruCacheManager<T> {
    @GuardedBy("this")
    private final TileEvictingLruCache<T> cache;
    /**
     * Copy-on-write, so a listener can be added while notifications iterate outside the lock.
     */
    private final List<OnCacheEntryRemovedListener<T>> listeners = new CopyOnWriteArrayList<>();

    @GuardedBy("this")
    private Collection<Long> survivorTimes = Collections.emptySet();
    @GuardedBy("this")
    private Collection<TimeRange> survivorTimeRanges = Collections.emptyList();
    @GuardedBy("this")
    @Nullable
    private LatLngBounds bounds;
    /**
     * Integer.MAX_VALUE until a level is set, so no tile is too fine to survive.
     */
    @GuardedBy("this")
    private int lod = Integer.MAX_VALUE;

    private final TileEvictingLruCache.EvictionPolicy notSurvivor = new TileEvictingLruCache.EvictionPolicy() {
        /**
         * Grids of the current bounds by zoom, so each zoom's grid is made once per bounds.
         */
        @SuppressLint("UseSparseArrays")
        private final Map<Integer, TileGrid> grids = new HashMap<>();
        @Nullable
        private LatLngBounds gridBounds;

        @Override
        public boolean canEvict(TileTimeKey key) {
            return !isSurvivor(key);
        }

        @GuardedBy("TileLruCacheManager.this")
        private boolean isSurvivor(TileTimeKey key) {
            if (!isSurvivorTime(key.getTime())) {
                return false;
            }
            final Tile tile = key.getTile();
            // Tiles finer than the current level never survive. With a level of -1, even zoom-0
            // tiles fail this check.
            if (tile.getZoom() > lod) {
                return false;
            }
            if (bounds == null) {
                return true;
            }
            // A change of bounds makes every cached grid stale. At first gridBounds is null, so
            // the first call always clears.
            if (!bounds.equals(gridBounds)) {
                grids.clear();
                gridBounds = bounds;
            }
            TileGrid grid = grids.get(tile.getZoom());
            if (grid == null) {
                // The grid at the tile's own zoom, so coarser tiles over the current view also
                // survive.
                grid = Tile.tilesInBounds(bounds, tile.getZoom());
                grids.put(tile.getZoom(), grid);
            }
            return grid.contains(tile);
        }
    };

    private final TileEvictingLruCache.EvictionPolicy everything = new TileEvictingLruCache.EvictionPolicy() {
        @Override
        public boolean canEvict(TileTimeKey key) {
            return true;
        }
    };

    public TileLruCacheManager(TileEvictingLruCache<T> cache) {
        this.cache = Preconditions.checkNotNull(cache, "cache cannot be null");
    }

    public void addCacheListener(OnCacheEntryRemovedListener<T> listener) {
        listeners.add(Preconditions.checkNotNull(listener, "listener cannot be null"));
    }

    @CheckForNull
    public synchronized T get(TileTimeKey key) {
        return cache.get(key);
    }

    /**
     * Caches the value; a value the key held before is replaced, and least recently used entries
     * that do not survive (other than this one) are evicted while the cache is over its size.
     */
    public void put(final TileTimeKey key, T value) {
        final T replaced;
        final Map<TileTimeKey, T> evicted;
        synchronized (this) {
            // The put and the trim share one lock, so no other thread sees the new entry before
            // the cache is trimmed.
            replaced = cache.put(key, value);
            // The entry just put stays until a later change, so its owner can still take it in.
            evicted = cache.trimToSize(new TileEvictingLruCache.EvictionPolicy() {
                @Override
                public boolean canEvict(TileTimeKey cachedKey) {
                    return !cachedKey.equals(key) && notSurvivor.canEvict(cachedKey);
                }
            });
        }
        // Putting the same instance again tells no one, so a listener never releases a value that
        // is still cached.
        if (replaced != null && replaced != value) {
            for (OnCacheEntryRemovedListener<T> listener : listeners) {
                listener.entryRemoved(false, key, replaced, value);
            }
        }
        // Listeners run outside the lock, so their work never holds up other callers of this
        // manager.
        notifyRemoved(evicted);
    }

    /**
     * @return a copy of the cached entries
     */
    public synchronized Map<TileTimeKey, T> getCacheSnapshot() {
        return cache.snapshot();
    }

    /**
     * Sets the times whose entries in the bounds survive eviction.
     */
    public void setSurvivorTimes(Collection<Long> times) {
        synchronized (this) {
            // Copied, so later changes to the caller's collection have no effect, and lookups take
            // constant time.
            survivorTimes = new HashSet<>(times);
        }
        // A narrower set of survivors can free entries past the size at once.
        trimToSize();
    }

    /**
     * Sets the time ranges whose entries in the bounds survive eviction.
     */
    public void setSurvivorTimeRanges(Collection<TimeRange> timeRanges) {
        synchronized (this) {
            survivorTimeRanges = new ArrayList<>(timeRanges);
        }
        trimToSize();
    }

    /**
     * Sets the bounds a surviving entry's tile must lie in.
     */
    public void setBounds(LatLngBounds bounds) {
        synchronized (this) {
            this.bounds = Preconditions.checkNotNull(bounds, "bounds cannot be null");
        }
        trimToSize();
    }

    /**
     * Sets the finest level of detail a surviving entry's tile may have; -1 lets no entry survive.
     */
    public void setLod(int lod) {
        synchronized (this) {
            // Not checked. Any value finer than every cached tile keeps all tiles in the bounds.
            this.lod = lod;
        }
        trimToSize();
    }

    /**
     * Removes the entries whose request time is not one of the given ones.
     */
    public void trimTilesNotInRequestTimes(Collection<RequestTime> requestTimes) {
        // Removes entries regardless of size and of survivorship; only the request time counts.
        final Collection<RequestTime> kept = new HashSet<>(requestTimes);
        final Map<TileTimeKey, T> removed;
        synchronized (this) {
            removed = cache.removeAll(new TileEvictingLruCache.EvictionPolicy() {
                @Override
                public boolean canEvict(TileTimeKey key) {
                    return !kept.contains(key.getTime());
                }
            });
        }
        notifyRemoved(removed);
    }

    /**
     * Frees entries as the policy says: all of them, or all but the survivors.
     */
    public void trimCacheWithPolicy(CleanupPolicy policy) {
        final Map<TileTimeKey, T> removed;
        synchronized (this) {
            // CLEAR_ALL removes survivors too. Any other policy frees every non-survivor, even
            // when the cache is within its size.
            removed = cache.removeAll(policy == CleanupPolicy.CLEAR_ALL ? everything : notSurvivor);
        }
        notifyRemoved(removed);
    }

    private void trimToSize() {
        final Map<TileTimeKey, T> evicted;
        synchronized (this) {
            evicted = cache.trimToSize(notSurvivor);
        }
        notifyRemoved(evicted);
    }

    @GuardedBy("this")
    private boolean isSurvivorTime(RequestTime requestTime) {
        if (survivorTimes.contains(requestTime.getTime())) {
            return true;
        }
        for (TimeRange range : survivorTimeRanges) {
            // Both ends are inclusive: a range of 100 to 200 keeps times 100 and 200.
            if (range.getStart() <= requestTime.getTime() && requestTime.getTime() <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    private void notifyRemoved(Map<TileTimeKey, T> removed) {
        for (Map.Entry<TileTimeKey, T> entry : removed.entrySet()) {
            for (OnCacheEntryRemovedListener<T> listener : listeners) {
                // Evictions and removals have no new value, so listeners get null and evicted
                // true.
                listener.entryRemoved(true, entry.getKey(), entry.getValue(), null);
            }
        }
    }
}
