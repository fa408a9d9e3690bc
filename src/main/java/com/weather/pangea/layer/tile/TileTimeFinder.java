package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.util.IteratorIterable;
import com.weather.pangea.util.NavigableSetIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides a way to find loaded times for a collections of map and data layer tiles.
 */
@ThreadSafe
public class TileTimeFinder {

    /**
     * Unmodifiable list of cache managers (this class is not responsible for their management)
     */
    private final List<TileLruCacheManager<DataTile>> cacheManagers;

    /**
     * Create a new TimeFinder.
     *
     * @param cacheManagers The caches to check
     */
    public TileTimeFinder(Collection<TileLruCacheManager<DataTile>> cacheManagers) {
        Preconditions.checkNotNull(cacheManagers, "cacheManagers cannot be null");
        // Copied into a fixed list so changes to the caller's collection do not alter which caches
        // are searched.
        this.cacheManagers = Collections.unmodifiableList((new ArrayList<>(cacheManagers)));
    }

    /**
     * Find existing loaded time prior to a specified time where all tiles in a bound are loaded.  This method will return null
     * if all tiles are not loaded at all times in the cache.
     *
     * @param bounds bounds to use in search
     * @param productLod Lod of product to look for.
     * @param startTimeMillis Starting time to search backwards
     * @return Timestamp or null if none of the cache contains the tiles
     */
    @CheckForNull
    public Long findLoadedTimeAtOrBefore(LatLngBounds bounds, int productLod, long startTimeMillis) {
        // Snapshots are taken once per call, so every cache is judged at the same moment even
        // while others write to it.
        final List<Map<TileTimeKey, DataTile>> cacheSnapshots = createSnapshots();
        return findCoveredTime(bounds, productLod,
                cacheSnapshots, NavigableSetIterator.forLowerValues(getTimesInAllSets(cacheSnapshots), startTimeMillis));
    }

    /**
     * Find existing loaded time after a specified time where all tiles in a bound are loaded.  This method will return null
     * if all tiles are not loaded at all times in the cache.
     *
     * @param bounds bounds to use in search
     * @param productLod Lod of product to look for.
     * @param startTimeMillis Starting time to search forwards
     * @return time or null if none of the cache contains the tiles
     */
    @CheckForNull
    public Long findLoadedTimeAtOrAfter(LatLngBounds bounds, int productLod, long startTimeMillis) {
        final List<Map<TileTimeKey, DataTile>> cacheSnapshots = createSnapshots();
        return findCoveredTime(bounds, productLod,
                cacheSnapshots, NavigableSetIterator.forHigherValues(getTimesInAllSets(cacheSnapshots), startTimeMillis));
    }

    @CheckForNull
    private Long findCoveredTime(LatLngBounds bounds, int productLod, Iterable<Map<TileTimeKey, DataTile>> cacheSnapshots, Iterator<Long> iterator) {
        // Tile centres are used so the same points map to the covering tile at each coarser zoom;
        // for example, at product zoom 3 and a check at zoom 1, each centre resolves to its zoom 1
        // parent.
        final Collection<LatLng> requiredTileCenters = getRequiredTileCenters(bounds, productLod);
        // only check times that occur in all caches
        for (final Long time : new IteratorIterable<>(iterator)) {
            // The first time in iteration order that every cache covers is returned, so iterator
            // direction decides nearest earlier or later.
            if (isCoveredAtAnyLod(requiredTileCenters, productLod, time, cacheSnapshots)) {
                return time;
            }
        }
        return null;
    }

    private Collection<LatLng> getRequiredTileCenters(LatLngBounds bounds, int productLod) {
        // get all tiles in the bounds at the product lod
        final TileGrid grid = Tile.tilesInBounds(bounds, productLod);
        final Collection<LatLng> latLngs = new ArrayList<>(grid.size());
        for (final Tile tile : grid) {
            latLngs.add(tile.getBounds().getCenter());
        }
        return latLngs;
    }

    /**
     * A time counts only if every cache covers it, though each cache may do so at a different
     * zoom.
     */
    private boolean isCoveredAtAnyLod(Iterable<LatLng> latLngs, int productLod, long time, Iterable<Map<TileTimeKey, DataTile>> cacheSnapshots) {
        for (final Map<TileTimeKey, DataTile> cacheSnapshot : cacheSnapshots) {
            if (!isCoveredAtAnyLod(latLngs, productLod, time, cacheSnapshot)) {
                return false;
            }
        }
        return true;
    }

    private boolean isCoveredAtAnyLod(Iterable<LatLng> latLngs, int productLod, long time, Map<TileTimeKey, DataTile> cacheSnapshot) {
        // Searches from the product zoom down to zoom 0, so a coarser complete layer is enough
        // when the finer one is missing.
        for (int lod = productLod; lod >= 0; lod--) {
            if (isCovered(latLngs, lod, time, cacheSnapshot)) {
                return true;
            }
        }
        return false;
    }

    private boolean isCovered(Iterable<LatLng> latLngs, int lod, long time, Map<TileTimeKey, DataTile> cacheSnapshot) {
        for (final LatLng latLng : latLngs) {
            final Tile tile = Tile.fromLatLon(latLng, lod);
            final DataTile dataTile = cacheSnapshot.get(new TileTimeKey(tile, time));

            if (dataTile == null || !dataTile.isLoaded()) {
                // Tile in zoom level must be loaded
                return false;
            }
        }
        return true;
    }

    private List<Map<TileTimeKey, DataTile>> createSnapshots() {
        final List<Map<TileTimeKey, DataTile>> snapshots = new ArrayList<>(cacheManagers.size());
        for (final TileLruCacheManager<DataTile> lockableCache : cacheManagers) {
            snapshots.add(lockableCache.getCacheSnapshot());
        }
        return snapshots;
    }

    private NavigableSet<Long> getTimesInAllSets(Iterable<Map<TileTimeKey, DataTile>> cacheSnapshots) {
        final Iterator<Map<TileTimeKey, DataTile>> iterator = cacheSnapshots.iterator();
        // With no caches there are no common times, so both searches return null.
        if (!iterator.hasNext()) {
            return new TreeSet<>();
        }
        final NavigableSet<Long> commonTimestamps = getPossibleTimes(iterator.next());
        while (iterator.hasNext()) {
            // Intersection leaves only times present in every cache; a time missing from one cache
            // can never be fully covered.
            commonTimestamps.retainAll(getPossibleTimes(iterator.next()));
        }
        return commonTimestamps;
    }

    private NavigableSet<Long> getPossibleTimes(Map<TileTimeKey, DataTile> map) {
        final NavigableSet<Long> possibleTimes = new TreeSet<>();
        for (final TileTimeKey key : map.keySet()) {
            possibleTimes.add(key.getTime().getTime());
        }
        return possibleTimes;
    }
}
