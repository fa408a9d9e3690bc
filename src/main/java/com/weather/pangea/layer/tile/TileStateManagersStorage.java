/*
 * Keeps at most one TileStateManager per time, keyed by the time in milliseconds. Managers are
 * created on demand, and the storage can report which ones fall outside the times being displayed.
 * Creation goes through getOrCreateWithUpdatedBounds, which also runs the new manager's first
 * screen-bounds update; later updates are left to the caller. Nothing is synchronized, so all
 * calls must stay on one thread.
 */
package com.weather.pangea.layer.tile;

import android.annotation.SuppressLint;

import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Keep all {@code TileStateManager} associated with each time.  Provides methods to query the
 * underlying storage for specific data.
 */
@NotThreadSafe
class TileStateManagersStorage {

    /**
     * Suppresses the Android lint hint that suggests replacing a HashMap with Long keys by a
     * sparse array.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, TileStateManager> storage = new HashMap<>();

    /**
     * Find a manager for a product at a time.
     * @param currentTime
     *  The current time.
     * @return
     *  The TileStateManager.
     */
    @CheckForNull
    TileStateManager getManager(long currentTime) {
        return storage.get(currentTime);
    }

    /**
     * Create a manager for a specified time.
     * @param time
     *  Create manager at this time.
     * @return
     *  The new manager.
     */
    private TileStateManager createManager(TileRenderer renderer,
                                           TileDownloadCalculator calculator,
                                           TileLruCacheManager<DataTile> cacheManager,
                                           ProductInfo productInfo,
                                           ScreenBounds screenBounds,
                                           long time,
                                           boolean loadedIncludesPlaceholders) {
        TileStateManager manager = TileStateManager.create(renderer, calculator, cacheManager, productInfo, screenBounds, time, loadedIncludesPlaceholders);

        // Replaces any manager already stored for the same time.
        storage.put(time, manager);
        return manager;
    }

    /**
     * Returns a fresh list of managers whose time key is absent from displayTimes; if displayTimes
     * is empty, every manager is returned.
     */
    Collection<TileStateManager> getNotInDisplayTimeManagers(Collection<Long> displayTimes) {
        final Collection<TileStateManager> notInDisplayTimeManagers = new ArrayList<>();
        for (Map.Entry<Long, TileStateManager> storageEntry : storage.entrySet()) {
            if (!displayTimes.contains(storageEntry.getKey())) {
                notInDisplayTimeManagers.add(storageEntry.getValue());
            }
        }
        return notInDisplayTimeManagers;
    }

    Collection<TileStateManager> getAllTileManagers() {
        // Read-only live view over the map's values. It reflects later creations, so it must not
        // be iterated while a manager is being created.
        return Collections.unmodifiableCollection(storage.values());
    }

    @CheckForNull
    TileStateManager getOrCreateWithUpdatedBounds(TileRenderer renderer,
                                                  TileDownloadCalculator calculator,
                                                  TileLruCacheManager<DataTile> cacheManager,
                                                  @Nullable ProductInfo productInfo,
                                                  @Nullable ScreenBounds screenBounds,
                                                  long time,
                                                  boolean loadedIncludesPlaceholders,
                                                  boolean usePlaceholders) {
        // An existing manager is returned as is, even when productInfo or screenBounds are null. A
        // new manager is created only when both are non-null; otherwise null is returned.
        TileStateManager manager = getManager(time);
        if (manager == null && productInfo != null && screenBounds != null) {
            // The manager counts placeholders toward its loaded state only when both flags are
            // true. For example, loadedIncludesPlaceholders true with usePlaceholders false passes
            // false.
            manager = createManager(renderer, calculator, cacheManager, productInfo, screenBounds, time, loadedIncludesPlaceholders && usePlaceholders);
            //update the bounds 1 time, at creation
            manager.updateScreenBounds(screenBounds, usePlaceholders);
        }
        return manager;
    }
}
