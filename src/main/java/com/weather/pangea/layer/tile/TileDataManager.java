package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.TileRenderer;
import com.weather.pangea.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * The tiles of one product of a tile layer: the cached tiles by tile and time, and a
 * {@link TileStateManager} per time that tracks their loading over the screen bounds and hands them
 * to the renderer. A manager exists for each time that is shown or gets data, once the product
 * info and the screen bounds are known. Its owner (a {@link TileManager}) confines calls to its
 * lock.
 */
@NotThreadSafe
public class TileDataManager {
    private final TileRenderer renderer;
    private final TileDownloadCalculator calculator;
    private final TileLruCacheManager<DataTile> cacheManager;
    private final boolean loadedIncludesPlaceholders;
    private final boolean usePlaceholders;

    /**
     * Replaced rather than cleared whenever tracking starts over. Managers are made on demand by
     * getManager.
     */
    private TileStateManagersStorage storage = new TileStateManagersStorage();
    private List<Long> timesBeingDisplayed = Collections.emptyList();
    @Nullable private ProductInfo productInfo;
    @Nullable private ScreenBounds screenBounds;
    @Nullable private Long runTime;

    /**
     * @param renderer the renderer the tiles are made by and given to
     * @param calculator gives the level of detail the tiles are shown at
     * @param cacheManager the cache of the tiles
     * @param loadedIncludesPlaceholders whether a time counts as loaded once placeholders cover it
     *                                   (only when placeholders are used)
     * @param usePlaceholders whether loaded tiles of coarser levels are shown while the tiles of the
     *                        target level load
     */
    public TileDataManager(TileRenderer renderer, TileDownloadCalculator calculator,
                           TileLruCacheManager<DataTile> cacheManager, boolean loadedIncludesPlaceholders,
                           boolean usePlaceholders) {
        this.renderer = Preconditions.checkNotNull(renderer, "renderer cannot be null");
        this.calculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        this.cacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager cannot be null");
        this.loadedIncludesPlaceholders = loadedIncludesPlaceholders;
        this.usePlaceholders = usePlaceholders;
    }

    /**
     * Takes new product info; the loading of every time is tracked again from the cached tiles.
     */
    public void setProductInfo(ProductInfo productInfo) {
        this.productInfo = Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        // The fresh storage drops the managers made for the old info, and the displayed times get
        // new ones right away.
        storage = new TileStateManagersStorage();
        updateCacheBounds();
        createDisplayedManagers();
    }

    public void setTimesBeingDisplayed(List<Long> times) {
        // Copied, so changes the caller makes to its list afterwards do not alter the displayed
        // times.
        timesBeingDisplayed = Collections.unmodifiableList(new ArrayList<>(times));
        createDisplayedManagers();
    }

    public List<Long> getTimesBeingDisplayed() {
        return timesBeingDisplayed;
    }

    /**
     * Keeps the tiles of these times on screen from being evicted.
     */
    public void updateCacheSurvivorTimes(Collection<Long> times) {
        cacheManager.setSurvivorTimes(times);
    }

    /**
     * Sets the model run of the data; cached tiles of another run are dropped.
     */
    public void setRunTime(@Nullable Long runTime) {
        this.runTime = runTime;
        // A time with any cached tile of another run goes into staleTimes, so the whole time is
        // dropped even when some of its tiles are current.
        final Collection<RequestTime> keptTimes = new HashSet<>();
        final Collection<RequestTime> staleTimes = new HashSet<>();
        for (Map.Entry<TileTimeKey, DataTile> entry : cacheManager.getCacheSnapshot().entrySet()) {
            keptTimes.add(entry.getKey().getTime());
            if (isStaleRun(entry.getValue().getRunTime())) {
                staleTimes.add(entry.getKey().getTime());
            }
        }
        // Nothing is trimmed or rebuilt when every cached tile is of the current run or of no
        // known run.
        if (!staleTimes.isEmpty()) {
            keptTimes.removeAll(staleTimes);
            cacheManager.trimTilesNotInRequestTimes(keptTimes);
            storage = new TileStateManagersStorage();
            createDisplayedManagers();
        }
    }

    /**
     * Drops the tiles of the times not among the given ones.
     *
     * @return the times dropped
     */
    public Collection<Long> removeTilesNotInTimes(List<Long> times) {
        final Collection<Long> removedTimes = new TreeSet<>();
        final Collection<RequestTime> keptTimes = new ArrayList<>();
        // There is one key per tile, so a time repeats. The TreeSet removes duplicates from the
        // returned times, while keptTimes may hold duplicates.
        for (TileTimeKey key : cacheManager.getCacheSnapshot().keySet()) {
            final long time = key.getTime().getTime();
            if (times.contains(time)) {
                keptTimes.add(key.getTime());
            } else {
                removedTimes.add(time);
            }
        }
        if (!removedTimes.isEmpty()) {
            cacheManager.trimTilesNotInRequestTimes(keptTimes);
        }
        return removedTimes;
    }

    /**
     * Frees all tiles.
     */
    public void clear() {
        cacheManager.trimCacheWithPolicy(CleanupPolicy.CLEAR_ALL);
        storage = new TileStateManagersStorage();
    }

    public void updateScreenBounds(ScreenBounds screenBounds) {
        this.screenBounds = Preconditions.checkNotNull(screenBounds, "screenBounds cannot be null");
        updateCacheBounds();
        // Placeholders go to the renderer only for the times shown.
        final Collection<TileStateManager> notDisplayed = storage.getNotInDisplayTimeManagers(timesBeingDisplayed);
        // A copy is iterated, leaving the storage free to change during the loop.
        for (TileStateManager manager : new ArrayList<>(storage.getAllTileManagers())) {
            manager.updateScreenBounds(screenBounds, usePlaceholders && !notDisplayed.contains(manager));
        }
        createDisplayedManagers();
    }

    public void onMapTileDataLoaded(Tile tile, int productType, NativeBuffer data, long time, @Nullable Long runTime) {
        // The manager is null until both the product info and the screen bounds are known.
        final TileStateManager manager = getManager(time);
        // The buffer is freed on this early path; once handed to the manager, it is not freed
        // here.
        if (manager == null || isStaleRun(runTime)) {
            // Nothing can hold the data yet, or it is of an old run.
            data.destroy();
            return;
        }
        manager.onMapTileDataLoaded(tile, productType, data, runTime);
    }

    /**
     * Empty and error results for a time without a manager, or of another run, are dropped; there
     * is no buffer to free.
     */
    public void onMapTileDataEmpty(Tile tile, int productType, long time, @Nullable Long runTime) {
        final TileStateManager manager = getManager(time);
        if (manager != null && !isStaleRun(runTime)) {
            manager.onMapTileDataEmpty(tile, productType, runTime);
        }
    }

    public void onMapTileDataError(Tile tile, long time, @Nullable Long runTime) {
        final TileStateManager manager = getManager(time);
        if (manager != null && !isStaleRun(runTime)) {
            manager.onMapTileDataError(tile);
        }
    }

    /**
     * @return true if the tile has its data for the time
     */
    public boolean isTileLoaded(Tile tile, long time) {
        final DataTile dataTile = cacheManager.get(new TileTimeKey(tile, time));
        return dataTile != null && dataTile.isLoaded();
    }

    /**
     * @return true if the tiles of the time over the screen bounds are loaded
     */
    public boolean isTimeLoaded(long time) {
        final TileStateManager manager = getManager(time);
        return manager != null && manager.isLoaded();
    }

    public void trimCacheWithPolicy(CleanupPolicy cleanupPolicy) {
        cacheManager.trimCacheWithPolicy(cleanupPolicy);
    }

    /**
     * Counts the tiles over the screen bounds that are not loaded (such as failed ones) as loading
     * again.
     */
    public void updateTilesInBuckets() {
        for (TileStateManager manager : new ArrayList<>(storage.getAllTileManagers())) {
            manager.updateTilesInBuckets();
        }
    }

    /**
     * @return the level of detail the product is shown at, or -1 when it is not known or not shown
     */
    public int getTargetLevelOfDetail() {
        // -1 until both the product info and the screen bounds have been set.
        return productInfo == null || screenBounds == null ? -1
            : calculator.getTargetLevelOfDetail(productInfo, screenBounds);
    }

    /**
     * The tile has left the cache: its time's manager stops waiting for it.
     */
    public void removeTile(DataTile tile) {
        // storage.getManager is used, not getManager, so a tile leaving the cache never creates a
        // manager.
        final TileStateManager manager = storage.getManager(tile.getCurrentTime());
        if (manager != null) {
            manager.removeTile(tile);
        }
    }

    @CheckForNull
    private TileStateManager getManager(long time) {
        return storage.getOrCreateWithUpdatedBounds(renderer, calculator, cacheManager, productInfo, screenBounds, time,
            loadedIncludesPlaceholders, usePlaceholders);
    }

    private void createDisplayedManagers() {
        for (Long time : timesBeingDisplayed) {
            getManager(time);
        }
    }

    private void updateCacheBounds() {
        // The cache bounds wait for the first screen bounds; before then setProductInfo only
        // resets the storage.
        if (screenBounds != null) {
            cacheManager.setBounds(screenBounds.getBounds());
            cacheManager.setLod(getTargetLevelOfDetail());
        }
    }

    private boolean isStaleRun(@Nullable Long dataRunTime) {
        // A null on either side never counts as stale, so data of an unknown run is kept. With
        // runTime 1200, data of run 1200 is fresh, data of run 600 is stale, and data with a null
        // run is kept.
        return runTime != null && dataRunTime != null && !ObjectUtils.equalsWithNull(runTime, dataRunTime);
    }
}
