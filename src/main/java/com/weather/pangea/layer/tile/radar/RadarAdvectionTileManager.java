/*
 * Coordinates radar display and loading for two tile data managers, one for radar data tiles and
 * one for motion tiles. Tile callbacks are routed to a manager by product type through a fixed
 * map. Two advection time updaters run side by side: the current one drives what the renderer
 * draws, and the loading one drives the layer loading state. Every change recomputes which before
 * and next times the caches should keep. Nearly all calls take the shared lock and return early
 * once destroyed; setLoadingStateHolder must be called before any call that updates loading state,
 * because that path reads the holder without a null check.
 */
package com.weather.pangea.layer.tile.radar;

import android.util.SparseArray;

import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.event.AnimationStartedEvent;
import com.weather.pangea.event.AnimationStoppedEvent;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.graphics.RadarMotionTile;
import com.weather.pangea.graphics.RadarTile;
import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.internal.LayerLoadingStateHolder;
import com.weather.pangea.layer.tile.OnMapTileCacheEntryRemoved;
import com.weather.pangea.layer.tile.TileDataManager;
import com.weather.pangea.layer.tile.TileManager;
import com.weather.pangea.layer.tile.TileTimeFinder;
import com.weather.pangea.layer.tile.cache.TileEvictingLruCache;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.radar.RadarAdvectionRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles data loaded for radar on one or more tile data managers - one for radar tiles and
 * another for motion tiles.  Uses the advection times to determine when this layer has loaded.
 */
@ThreadSafe
public class RadarAdvectionTileManager implements TileManager {

    private static final String TAG = "RadarAdvectionTileManager";

    /**
     * Shared with both cache removal listeners built by the public constructor, so cache evictions
     * are serialized with this manager's updates.
     */
    private final Object lock = new Object();

    private final TileDataManager motionTileDataManager;

    private final TileDataManager radarTileDataManager;

    private final RadarAdvectionRenderer renderer;

    private final SparseArray<TileDataManager> productTypeToTileDataManagerMap;

    private final TileTimeFinder timeFinder;

    /**
     * Tracks the time on screen; its results go to the renderer through updateCurrentDisplay.
     */
    private final AdvectionTimeUpdater currentTimeUpdater;

    /**
     * Tracks the time being loaded, separately from the displayed one; its results only set the
     * loading state and the cache survivor times.
     */
    private final AdvectionTimeUpdater loadingTimeUpdater;

    @GuardedBy("lock")
    private boolean destroyed;

    @GuardedBy("lock")
    private LayerLoadingStateHolder loadingStateHolder;

    /**
     * Last display result, kept so updateSurvivorTimesInCache can combine it with the loading
     * result; it is written only from paths that hold the lock.
     */
    private AdvectionTime currentAdvectionTime;

    /**
     * Last loading result; it may be null, which updateLoadingState reports as LOADED.
     */
    private AdvectionTime loadingAdvectionTime;

    private final TileLruCacheManager<DataTile> radarTileCacheManager;

    private final TileLruCacheManager<DataTile> radarMotionTileCacheManager;

    private final OnMapTileCacheEntryRemoved radarTileCacheRemoveListener;

    private final OnMapTileCacheEntryRemoved radarMotionTileCacheRemoveListener;

    /**
     * Takes prebuilt collaborators; it wires each listener to its data manager but, unlike the
     * public constructor, does not add the listeners to the cache managers.
     */
    RadarAdvectionTileManager(
        final TileDataManager radarTileDataManager,
        final TileDataManager radarMotionTileDataManager,
        final TileTimeFinder timeFinder,
        final RadarAdvectionRenderer renderer,
        final ProductTypeGroup productTypes,
        final TileLruCacheManager<DataTile> radarTileCacheManager,
        final TileLruCacheManager<DataTile> radarMotionTileCacheManager,
        final OnMapTileCacheEntryRemoved radarTileCacheRemoveListener,
        final OnMapTileCacheEntryRemoved radarMotionTileCacheRemoveListener
    ) {
        this.radarTileDataManager = radarTileDataManager;
        this.motionTileDataManager = radarMotionTileDataManager;
        this.timeFinder = timeFinder;
        this.renderer = renderer;
        // Must run after both data manager fields are assigned, since the mapping reads them;
        // called earlier it would map every type to null.
        productTypeToTileDataManagerMap = createDataManagerMapping();
        this.currentTimeUpdater = new AdvectionTimeUpdater(timeFinder, productTypes);
        this.loadingTimeUpdater = new AdvectionTimeUpdater(timeFinder, productTypes);
        this.radarTileCacheManager = radarTileCacheManager;
        this.radarMotionTileCacheManager = radarMotionTileCacheManager;
        this.radarTileCacheRemoveListener = radarTileCacheRemoveListener;
        this.radarMotionTileCacheRemoveListener = radarMotionTileCacheRemoveListener;
        radarTileCacheRemoveListener.setTileDataManager(radarTileDataManager);
        radarMotionTileCacheRemoveListener.setTileDataManager(radarMotionTileDataManager);
    }

    /**
     * Builds each LRU cache with its given size, wraps the caches in data managers for the radar
     * and motion renderers, and builds a time finder over both caches.
     */
    public RadarAdvectionTileManager(
        final RadarAdvectionRenderer renderer,
        final TileDownloadCalculator radarTileDownloadCalculator,
        final TileDownloadCalculator radarMotionTileDownloadCalculator,
        final ProductTypeGroup productTypeGroup,
        final int radarTileCacheSize,
        final int radarMotionTileCacheSize,
        final boolean loadedIncludesPlaceholders,
        final boolean useTileBuckets
    ) {
        this.renderer = Preconditions.checkNotNull(renderer, "render cannot be null");
        Preconditions.checkNotNull(productTypeGroup, "productTypeGroup cannot be null");
        radarTileCacheManager = new TileLruCacheManager<DataTile>(
            new TileEvictingLruCache<DataTile>(radarTileCacheSize));
        radarMotionTileCacheManager = new TileLruCacheManager<DataTile>(
            new TileEvictingLruCache<DataTile>(radarMotionTileCacheSize));
        radarTileCacheRemoveListener = new OnMapTileCacheEntryRemoved(lock, renderer);
        radarMotionTileCacheRemoveListener = new OnMapTileCacheEntryRemoved(lock, renderer);
        // With tile buckets both managers show loaded coarser tiles while the target tiles load; only
        // the radar manager may count a time loaded on them.
        radarTileDataManager = new TileDataManager(renderer.getRadarRenderer(), radarTileDownloadCalculator,
                radarTileCacheManager, loadedIncludesPlaceholders, useTileBuckets);
        motionTileDataManager = new TileDataManager(renderer.getRadarMotionRenderer(), radarMotionTileDownloadCalculator,
            radarMotionTileCacheManager, false, useTileBuckets);
        radarTileCacheRemoveListener.setTileDataManager(radarTileDataManager);
        radarMotionTileCacheRemoveListener.setTileDataManager(motionTileDataManager);
        // The time finder searches the radar cache and the motion cache, in that order.
        timeFinder = new TileTimeFinder(Collections.unmodifiableList(Arrays.asList(radarTileCacheManager,
            radarMotionTileCacheManager)));
        productTypeToTileDataManagerMap = createDataManagerMapping();
        currentTimeUpdater = new AdvectionTimeUpdater(timeFinder, productTypeGroup);
        loadingTimeUpdater = new AdvectionTimeUpdater(timeFinder, productTypeGroup);
        // Listeners are added only after each has its data manager, so no eviction can reach a
        // listener without one.
        radarTileCacheManager.addCacheListener(radarTileCacheRemoveListener);
        radarMotionTileCacheManager.addCacheListener(radarMotionTileCacheRemoveListener);
    }

    private SparseArray<TileDataManager> createDataManagerMapping() {
        final SparseArray<TileDataManager> productTypeToTileDataManagerMap =
            new SparseArray<TileDataManager>();
        // The radar tile types share the radar data manager and the motion tile types share the motion manager;
        // any other type maps to null and is logged and dropped by the callers.
        productTypeToTileDataManagerMap.put(RadarTile.DBZ_TYPE, radarTileDataManager);
        productTypeToTileDataManagerMap.put(RadarTile.PRECIP_TYPE, radarTileDataManager);
        productTypeToTileDataManagerMap.put(RadarMotionTile.U_TYPE, motionTileDataManager);
        productTypeToTileDataManagerMap.put(RadarMotionTile.V_TYPE, motionTileDataManager);
        return productTypeToTileDataManagerMap;
    }

    @Override
    public void setLoadingStateHolder(final LayerLoadingStateHolder loadingStateHolder) {
        synchronized (lock) {
            this.loadingStateHolder = Preconditions.checkNotNull(loadingStateHolder,
                "loadingStateHolder cannot be null");
        }
    }

    @Override
    public void setProductInfo(final ProductInfo productInfo, final int productType) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            final TileDataManager tileDataManager = productTypeToTileDataManagerMap.get(productType);
            if (tileDataManager != null) {
                tileDataManager.setProductInfo(productInfo);
                // Read after the product info is applied, so the updaters get the level for the
                // new product.
                final int level = tileDataManager.getTargetLevelOfDetail();
                final AdvectionTime newDisplay;
                final AdvectionTime newLoad;
                // Only the dbz and u types change a level of detail the advection updaters track; the
                // precip and v types still get their product info set above but return here without
                // refreshing display or loading state.
                switch (productType) {
                    case RadarTile.DBZ_TYPE:
                        newDisplay = currentTimeUpdater.setDataLod(level);
                        newLoad = loadingTimeUpdater.setDataLod(level);
                        break;
                    case RadarMotionTile.U_TYPE:
                        newDisplay = currentTimeUpdater.setMotionLod(level);
                        newLoad = loadingTimeUpdater.setMotionLod(level);
                        break;
                    default:
                        return;
                }
                // Display is updated before loading state, so the survivor pass in
                // updateLoadingState already sees the new current time.
                updateCurrentDisplay(newDisplay);
                updateLoadingState(newLoad);
            } else {
                LogUtil.w(TAG, "got product info for unknown product type %d", productType);
            }
        }
    }

    /**
     * Stores the result even when it is null; when something can be shown, it sends before, exact
     * and next times to the renderer, tells both managers which times are rendering, applies the
     * current data level and refreshes survivor times; otherwise it clears the display.
     */
    private void updateCurrentDisplay(@Nullable final AdvectionTime advectionTime) {
        currentAdvectionTime = advectionTime;
        if (advectionTime != null && advectionTime.hasSomethingToShow()) {
            renderer.setAdvectionTime(advectionTime.getBeforeTime(),
                advectionTime.getExactTime(),
                advectionTime.getNextTime());
            final List<Long> timesBeingDisplayed = advectionTime.getTimesInRendering();
            radarTileDataManager.setTimesBeingDisplayed(timesBeingDisplayed);
            motionTileDataManager.setTimesBeingDisplayed(timesBeingDisplayed);
            renderer.setLevelOfDetail(currentTimeUpdater.getDataLod());
            updateSurvivorTimesInCache(currentAdvectionTime, loadingAdvectionTime);
        } else {
            clearDisplayed();
        }
    }

    private void updateLoadingState(@Nullable final AdvectionTime newLoad) {
        // Null counts as LOADED, not LOADING; only an advection time that has nothing to show yet
        // reports LOADING.
        final LayerLoadingState loadingState = newLoad == null || newLoad.hasSomethingToShow()
            ? LayerLoadingState.LOADED
            : LayerLoadingState.LOADING;
        loadingAdvectionTime = newLoad;
        updateSurvivorTimesInCache(currentAdvectionTime, loadingAdvectionTime);
        // Callers already hold the lock, and Java monitors are reentrant, so this nested block
        // does not deadlock; the load time is kept and only the state changes.
        synchronized (lock) {
            loadingStateHolder.setLoadTime(loadingStateHolder.getLoadTime(), loadingState);
        }
    }

    @Override
    public void setCurrentTime(final long realTimeMillis, final long frameDelayMillis) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // A null or empty result from the updater clears the display rather than leaving the
            // old frame.
            updateCurrentDisplay(currentTimeUpdater.updateTime(realTimeMillis, frameDelayMillis));
        }
    }

    private void clearDisplayed() {
        radarTileDataManager.setTimesBeingDisplayed(Collections.<Long>emptyList());
        motionTileDataManager.setTimesBeingDisplayed(Collections.<Long>emptyList());
        // Passes -1 for all three times when there is nothing to draw.
        renderer.setAdvectionTime(-1, -1, -1);
        // Survivors still include the loading times, so frames being loaded stay cached while
        // nothing is displayed.
        updateSurvivorTimesInCache(currentAdvectionTime, loadingAdvectionTime);
    }

    @Override
    public void setLoadingTime(final long realTimeMillis, final long frameDelayMillis) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            updateLoadingState(loadingTimeUpdater.updateTime(realTimeMillis, frameDelayMillis));
        }
    }

    @Override
    public void setRunTime(@Nullable final Long newRunTime) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // Both managers get the same run time, so radar and motion tiles stay on one run.
            radarTileDataManager.setRunTime(newRunTime);
            motionTileDataManager.setRunTime(newRunTime);
            // Both updaters are invalidated but not asked for a new time here, so display and
            // loading state change on the next time, bounds or data update.
            currentTimeUpdater.invalidate();
            loadingTimeUpdater.invalidate();
        }
    }

    @Override
    public void removeTilesNotInTimes(final List<Long> times) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // A set, so a time dropped by both managers is removed from the renderer only once.
            final Collection<Long> removedTimes = new HashSet<Long>();
            removedTimes.addAll(radarTileDataManager.removeTilesNotInTimes(times));
            removedTimes.addAll(motionTileDataManager.removeTilesNotInTimes(times));
            for (final Long time : removedTimes) {
                renderer.removeTime(time);
            }
            currentTimeUpdater.invalidate();
            loadingTimeUpdater.invalidate();
        }
    }

    @Override
    public void destroy() {
        synchronized (lock) {
            // The flag is set under the lock before clearing, so callbacks that arrive later
            // return early instead of feeding cleared managers.
            destroyed = true;
        }
        // Clearing runs outside the lock.
        radarTileDataManager.clear();
        motionTileDataManager.clear();
    }

    @Override
    public void updateScreenBounds(final ScreenBounds screenBounds) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // The null check comes after the destroyed check, so a destroyed manager ignores null
            // bounds without throwing.
            Preconditions.checkNotNull(screenBounds, "updateScreenBounds cannot be null");
            radarTileDataManager.updateScreenBounds(screenBounds);
            motionTileDataManager.updateScreenBounds(screenBounds);
            // Levels are read after both managers see the new bounds, and the same pair goes to
            // both updaters so display and loading agree.
            final int motionLevel = motionTileDataManager.getTargetLevelOfDetail();
            final int dataLevel = radarTileDataManager.getTargetLevelOfDetail();
            updateCurrentDisplay(currentTimeUpdater.updateScreenBounds(screenBounds, dataLevel,
                motionLevel));
            updateLoadingState(loadingTimeUpdater.updateScreenBounds(screenBounds, dataLevel,
                motionLevel));
        }
    }

    @Override
    public void onMapTileDataLoaded(final Tile tile,
                                    final int productType,
                                    final NativeBuffer nativeBuffer,
                                    final long dataTime,
                                    @Nullable final Long runTime) {
        synchronized (lock) {
            if (destroyed) {
                // Nothing else takes the buffer when it is dropped, so it is destroyed here; for a
                // known type, ownership passes to the data manager.
                nativeBuffer.destroy();
                return;
            }
            final TileDataManager tileDataManager = productTypeToTileDataManagerMap.get(productType);
            if (tileDataManager != null) {
                tileDataManager.onMapTileDataLoaded(tile, productType, nativeBuffer, dataTime, runTime);
                // Any new data at this time may complete an advection time, so both updaters are
                // consulted.
                updateStateAfterDataChange(dataTime);
            } else {
                LogUtil.w(TAG, "got tile data for unknown product type %d", productType);
                nativeBuffer.destroy();
            }
        }
    }

    @Override
    public void onMapTileDataEmpty(final Tile tile,
                                   final int productType,
                                   final long dataTime,
                                   @Nullable final Long runTime) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            final TileDataManager tileDataManager = productTypeToTileDataManagerMap.get(productType);
            if (tileDataManager != null) {
                tileDataManager.onMapTileDataEmpty(tile, productType, dataTime, runTime);
                updateStateAfterDataChange(dataTime);
            } else {
                LogUtil.w(TAG, "got empty tile for unknown product type %d", productType);
            }
        }
    }

    @Override
    public void onMapTileDataError(final Tile tile,
                                   final int productType,
                                   final long dataTime,
                                   @Nullable final Long runTime) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            final TileDataManager tileDataManager = productTypeToTileDataManagerMap.get(productType);
            if (tileDataManager != null) {
                // Unlike the loaded and empty paths, the error path does not pass the product type
                // to the data manager.
                tileDataManager.onMapTileDataError(tile, dataTime, runTime);
                updateStateAfterDataChange(dataTime);
            } else {
                LogUtil.w(TAG, "got tile error for unknown product type %d", productType);
            }
        }
    }

    /**
     * Unlike the time and bounds paths, a null result here means no change and leaves the display
     * and loading state as they are.
     */
    private void updateStateAfterDataChange(final long dataTime) {
        synchronized (lock) {
            // While an animation runs, the current updater is told not to refresh after data
            // changes, so the display holds while the loading state keeps updating.
            final AdvectionTime newCurrentTime = currentTimeUpdater.onDataChange(dataTime);
            if (newCurrentTime != null) {
                updateCurrentDisplay(newCurrentTime);
            }
            final AdvectionTime newLoadTime = loadingTimeUpdater.onDataChange(dataTime);
            if (newLoadTime != null) {
                updateLoadingState(newLoadTime);
            }
        }
    }

    /**
     * Runs without the lock; the map is filled in the constructor and never changed afterwards,
     * and an unknown type reports false after a warning.
     */
    @Override
    public boolean isTileLoaded(final Tile tile, final int productType, final long dataTime) {
        final TileDataManager tileDataManager =
            productTypeToTileDataManagerMap.get(productType);
        if (tileDataManager != null) {
            return tileDataManager.isTileLoaded(tile, dataTime);
        } else {
            LogUtil.w(TAG, "Requesting isTileLoaded for unknown product type %d", productType);
            return false;
        }
    }

    @Override
    public LayerLoadingState getCurrentLoadingState() {
        synchronized (lock) {
            // Throws if no holder has been set yet, since the field starts null.
            return loadingStateHolder.getCurrentState();
        }
    }

    @Override
    public void register(final EventBus eventBus) {
        eventBus.register(this);
    }

    @Override
    public void unregister(final EventBus eventBus) {
        eventBus.unregister(this);
    }

    @Override
    public void trimCacheWithPolicy(final CleanupPolicy policy) {
        // Runs without the lock or a destroyed check; each manager applies the policy to its own
        // cache.
        radarTileDataManager.trimCacheWithPolicy(policy);
        motionTileDataManager.trimCacheWithPolicy(policy);
    }

    @Override
    public void updateFailedTiles() {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // Refreshes bucketed tiles in both managers, then recomputes only the loading state
            // from a fresh loading time; the display is not touched here.
            radarTileDataManager.updateTilesInBuckets();
            motionTileDataManager.updateTilesInBuckets();
            loadingTimeUpdater.invalidate();
            updateLoadingState(loadingTimeUpdater.updateTime());
        }
    }

    /**
     * Only before and next times are kept. For example, displayed 100/200 and loading 300/400 give
     * [100, 200, 300, 400] for both managers; duplicates are not removed.
     */
    private void updateSurvivorTimesInCache(@Nullable final AdvectionTime displayed,
                                            @Nullable final AdvectionTime loading) {
        final Collection<Long> times = new ArrayList<Long>();
        if (displayed != null) {
            times.addAll(Arrays.asList(displayed.getBeforeTime(), displayed.getNextTime()));
        }
        if (loading != null) {
            times.addAll(Arrays.asList(loading.getBeforeTime(), loading.getNextTime()));
        }
        radarTileDataManager.updateCacheSurvivorTimes(times);
        motionTileDataManager.updateCacheSurvivorTimes(times);
    }

    /**
     * Stop updating current data for new data coming in
     */
    @Subscribe
    public void onAnimationStarted(final AnimationStartedEvent ignored) {
        synchronized (lock) {
            // Taken under the lock because the updater is shared with the data callbacks.
            currentTimeUpdater.setRefreshAfterDataChanges(false);
        }
    }

    /**
     * Resume updating current data for new data coming in
     */
    @Subscribe
    public void onAnimationStopped(final AnimationStoppedEvent ignored) {
        synchronized (lock) {
            // Data changes move the display again from the next tile callback onward; nothing is
            // recomputed here.
            currentTimeUpdater.setRefreshAfterDataChanges(true);
        }
    }

}
