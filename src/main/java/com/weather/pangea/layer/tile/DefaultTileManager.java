/*
 * Coordinates tile data for a layer. Product info, displayed time, run time, screen bounds and
 * load results go to a TileDataManager, and a LayerLoadingStateHolder tracks whether the time
 * being loaded is fully loaded. Mutating calls hold one lock and return early once destroy has set
 * its flag. The displayed time and the loading time are both passed on as cache survivor times.
 * setLoadingStateHolder must be called before the time, bounds and load methods, which use the
 * holder; the public constructor builds its own LRU cache, eviction listener and TileDataManager.
 */
package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.internal.LayerLoadingStateHolder;
import com.weather.pangea.layer.tile.cache.TileEvictingLruCache;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.greenrobot.eventbus.EventBus;

@ThreadSafe public class DefaultTileManager implements TileManager {
    /**
     * In the public constructor this same monitor is handed to the cache eviction listener.
     */
    private final Object lock = new Object();

    @GuardedBy("lock")
    private boolean destroyed;
    @GuardedBy("lock")
    private LayerLoadingStateHolder loadingStateHolder;

    private final TileDataManager tileDataManager;
    private final TileRenderer renderer;

    private final TileLruCacheManager<DataTile> cacheManager;
    private final OnMapTileCacheEntryRemoved entryRemovedListener;

    /**
     * Builds a manager with no cache manager and no eviction listener.
     */
    DefaultTileManager(final TileDataManager tileDataManager, final TileRenderer renderer) {
        this(tileDataManager, renderer, null, null);
    }

    DefaultTileManager(final TileDataManager tileDataManager, final TileRenderer renderer,
                              @Nullable final TileLruCacheManager<DataTile> cacheManager,
                              @Nullable final OnMapTileCacheEntryRemoved entryRemovedListener) {
        this.tileDataManager = tileDataManager;
        this.renderer = renderer;
        this.cacheManager = cacheManager;
        this.entryRemovedListener = entryRemovedListener;
        // The listener needs the data manager, so it is connected here whenever one is supplied.
        if (this.entryRemovedListener != null) {
            this.entryRemovedListener.setTileDataManager(tileDataManager);
        }
    }

    public DefaultTileManager(TileRenderer renderer, TileDownloadCalculator calc, int defaultCacheSize,
                              boolean loadedIncludesPlaceholders, boolean usePlaceholders)
    {
        this.renderer = Preconditions.checkNotNull(renderer);
        TileEvictingLruCache tileCache = new TileEvictingLruCache(defaultCacheSize);
        cacheManager = new TileLruCacheManager<>(tileCache);
        // The listener must exist and be attached to the cache before the data manager is built on
        // that cache, so the data manager is connected to it afterwards.
        entryRemovedListener = new OnMapTileCacheEntryRemoved(lock, renderer);
        cacheManager.addCacheListener(entryRemovedListener);
        tileDataManager = new TileDataManager(renderer, calc, cacheManager,
                loadedIncludesPlaceholders, usePlaceholders);
        entryRemovedListener.setTileDataManager(tileDataManager);
    }

    @Override
    public void setLoadingStateHolder(final LayerLoadingStateHolder loadingStateHolder) {
        synchronized (lock) {
            Preconditions.checkNotNull(loadingStateHolder, "loadingStateHolder cannot be null");
            this.loadingStateHolder = loadingStateHolder;
        }
    }

    @Override
    public void setProductInfo(final ProductInfo newProductInfo, int productType) {
        Preconditions.checkNotNull(newProductInfo, "productInfo cannot be null");
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            tileDataManager.setProductInfo(newProductInfo);
            // New product info can change whether the time being loaded counts as loaded, so its
            // state is checked again.
            sendLoadingStateNotificationForCachedTimes();
        }
    }

    @Override
    public void setCurrentTime(final long time, final long frameDelay) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            tileDataManager.setTimesBeingDisplayed(Collections.singletonList(time));
            // Survivors change only when the loading time differs from the displayed time.
            // Example: display 100 and loading 200 give [100, 200].
            if(loadingStateHolder.getLoadTime() != time) {
                final List<Long> timesToHoldOnto = Collections.unmodifiableList(Arrays.asList(time, loadingStateHolder.getLoadTime()));
                tileDataManager.updateCacheSurvivorTimes(timesToHoldOnto);
            }
        }
    }

    @Override
    public void setLoadingTime(final long time, final long frameDelay) {
        synchronized (lock) {
            if(destroyed) {
                return;
            }

            // A load time of -1 means nothing is being loaded, which is reported as LOADED.
            loadingStateHolder.setLoadTime(time, time == -1 ? LayerLoadingState.LOADED : getLoadingState(time));

            // Keeps every time currently displayed plus the new loading time.
            final List<Long> timesToHoldOnto = new ArrayList<>(tileDataManager.getTimesBeingDisplayed());
            timesToHoldOnto.add(time);
            tileDataManager.updateCacheSurvivorTimes(Collections.unmodifiableList(timesToHoldOnto));
        }
    }

    @Override
    public void setRunTime(@Nullable Long runTimeMs) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            tileDataManager.setRunTime(runTimeMs);
        }
    }

    @Override public void removeTilesNotInTimes(final List<Long> times) {
        synchronized (lock){
            if (!destroyed) {
                // Each time dropped from the data is also removed from the renderer.
                for(Long removedTime : tileDataManager.removeTilesNotInTimes(times)) {
                    renderer.removeTime(removedTime);
                }
            }
        }
    }

    @Override public void destroy() {
        synchronized (lock){
            // The flag is set under the lock, so callbacks that start afterwards return early.
            // clear then runs outside the lock.
            destroyed = true;
        }

        tileDataManager.clear();
    }

    @Override
    public void register(EventBus bus) {
    }

    @Override
    public void unregister(EventBus bus) {
    }

    @Override
    public void updateScreenBounds(ScreenBounds bounds) {
        Preconditions.checkNotNull(bounds, "screen bounds cannot be null");
        synchronized (lock){
            if (destroyed) {
                return;
            }
            tileDataManager.updateScreenBounds(bounds);
            // Skipped when no loading time is set (-1).
            if(loadingStateHolder.getLoadTime() != -1L) {
                updateLoadingState(loadingStateHolder.getLoadTime());
            }
        }
    }

    @Override
    public void onMapTileDataLoaded(Tile tile, int productType, NativeBuffer data, long time,
                                    @Nullable Long runTimeMs)
    {
        synchronized (lock) {
            if(destroyed) {
                return;
            }

            tileDataManager.onMapTileDataLoaded(tile, productType, data, time, runTimeMs);
            updateLoadingState(time);
        }
    }

    /**
     * Updates the holder only for its current load time. Example: a tile for time 100 that arrives
     * while loading 200 changes nothing. Callers already hold the lock, and Java monitors are
     * reentrant.
     */
    private void updateLoadingState(long time) {
        synchronized(lock) {
            if(loadingStateHolder.getLoadTime() == time) {
                loadingStateHolder.updateStatusForTime(time, getLoadingState(time));
            }
        }
    }

    @Override
    public void onMapTileDataEmpty(Tile tile, int productType, long time, @Nullable Long runTimeMs) {
        synchronized (lock) {
            if(destroyed) {
                return;
            }
            tileDataManager.onMapTileDataEmpty(tile, productType, time, runTimeMs);
            updateLoadingState(time);
        }
    }

    @Override
    public void onMapTileDataError(Tile tile, int productType, long time, @Nullable Long runTimeMs) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // The product type is not passed on for errors.
            tileDataManager.onMapTileDataError(tile, time, runTimeMs);
            updateLoadingState(time);
        }
    }

    @Override
    public boolean isTileLoaded(Tile tile, int productTypeId, long time) {
        // Ignores productTypeId and takes no lock. The request filter in AbstractTileRequester
        // relies on this answer.
        return tileDataManager.isTileLoaded(tile, time);
    }

    @Override
    public LayerLoadingState getCurrentLoadingState() {
        synchronized (lock) {
            return loadingStateHolder.getCurrentState();
        }
    }

    @Override
    public void trimCacheWithPolicy(CleanupPolicy cleanupPolicy) {
        // Runs without the lock and without the destroyed check.
        tileDataManager.trimCacheWithPolicy(cleanupPolicy);
    }

    @Override
    public void updateFailedTiles() {
        synchronized (lock) {
            if(!destroyed) {
                // Lets the data manager refresh its buckets, then checks the loading state again,
                // because failed tiles can change it.
                tileDataManager.updateTilesInBuckets();
                if(loadingStateHolder.getLoadTime() != -1L) {
                    updateLoadingState(loadingStateHolder.getLoadTime());
                }
            }
        }
    }

    /**
     * Called only from setProductInfo while the lock is held.
     */
    private void sendLoadingStateNotificationForCachedTimes() {
        final long currentLoadTime = loadingStateHolder.getLoadTime();
        if(currentLoadTime != -1L) {
            updateLoadingState(currentLoadTime);
        }
    }

    private LayerLoadingState getLoadingState(final long time) {
        // A time that is not fully loaded is reported as LOADING; there is no separate failed
        // state here.
        return tileDataManager.isTimeLoaded(time) ? LayerLoadingState.LOADED : LayerLoadingState.LOADING;
    }
}
