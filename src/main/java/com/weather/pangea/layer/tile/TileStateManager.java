package com.weather.pangea.layer.tile;

import android.util.SparseArray;

import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Manages the loading state for all tiles in a particular product at a particular time, tracked with one
 * {@link LoadingBucket} per level of detail.
 * <p>
 * When the client calls {@link #updateScreenBounds(ScreenBounds, boolean)}, the tiles in the screen bounds at the target
 * level of detail are added into a LoadingBucket.  Tiles are then marked complete in their bucket as their data comes in.
 * <p>
 * After a bucket is updated, {@link #checkAllTilesLoaded} checks whether that bucket is fully loaded and, if so, adds
 * pending tiles onto the renderer.
 */
@NotThreadSafe
class TileStateManager {
    private final TileRenderer renderer;
    private final TileDownloadCalculator calculator;
    private final TileLruCacheManager<DataTile> cacheManager;
    private final ProductInfo productInfo;
    /**
     * Keyed by level of detail; holds at most the target bucket plus buckets created lazily for
     * lower zooms as their data arrives.
     */
    private final SparseArray<LoadingBucket> loadingBuckets = new SparseArray<>(10);
    private final Collection<DataTile> tilesToAdd = new HashSet<>();
    private final TileFinder tileFinder;
    private final boolean loadedIncludesPlaceholders;
    /**
     * Fixed at construction; every cache key this manager builds uses this time, so one manager
     * only ever sees tiles of a single time.
     */
    private final long currentTime;

    private ScreenBounds screenBounds;
    private boolean isLoaded;
    private int targetLod;
    private boolean placeholdersWanted;

    static TileStateManager create(TileRenderer renderer,
                                   TileDownloadCalculator calculator,
                                   TileLruCacheManager<DataTile> cacheManager,
                                   ProductInfo productInfo,
                                   ScreenBounds screenBounds,
                                   long time,
                                   boolean loadedIncludesPlaceholders) {
        return new TileStateManager(renderer, calculator, cacheManager, productInfo, screenBounds, time, loadedIncludesPlaceholders);
    }

    /**
     * Private constructor use {@link #create(TileRenderer, TileDownloadCalculator, TileLruCacheManager, ProductInfo, ScreenBounds, long, boolean)}
     * to create the manager.
     */
    private TileStateManager(TileRenderer renderer,
                             TileDownloadCalculator calculator,
                             TileLruCacheManager<DataTile> cacheManager,
                             ProductInfo productInfo,
                             ScreenBounds screenBounds,
                             long time,
                             boolean loadedIncludesPlaceholders) {
        this.renderer = Preconditions.checkNotNull(renderer, "render cannot be null");
        this.calculator = Preconditions.checkNotNull(calculator, "calculator cannot be null");
        this.cacheManager = Preconditions.checkNotNull(cacheManager, "tileCache cannot be null");
        this.productInfo = Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        this.screenBounds = Preconditions.checkNotNull(screenBounds, "screenBounds cannot be null");
        this.currentTime = time;
        this.tileFinder = new TileFinder(cacheManager);
        this.loadedIncludesPlaceholders = loadedIncludesPlaceholders;
    }

    /**
     * Recalculates the target level of detail and rebuilds the loading bucket for it.
     *
     * @param screenBounds The screen bounds.
     * @param placeholdersWanted If true, placeholder tiles from other levels of detail are given to the renderer while
     *                           the target tiles are not loaded yet.
     */
    void updateScreenBounds(ScreenBounds screenBounds, boolean placeholdersWanted) {
        this.screenBounds = Preconditions.checkNotNull(screenBounds, "screen bounds cannot be null");
        this.placeholdersWanted = placeholdersWanted;
        this.targetLod = calculator.getTargetLevelOfDetail(productInfo, screenBounds);
        // Buckets are rebuilt from scratch, so completion counts from the previous bounds are
        // discarded.
        loadingBuckets.clear();
        // the target level of detail may be negative, in which case no bucket is created
        if (targetLod >= 0) {
            LoadingBucket targetLoadingBucket = createBucketForLod(screenBounds.getBounds(), targetLod, placeholdersWanted);
            loadingBuckets.put(targetLod, targetLoadingBucket);
            checkAllTilesLoaded(targetLod);
        } else {
            // No bucket exists for a negative target, but the renderer is still told the level of
            // detail so it stops drawing the old one.
            updateRendererLevelOfDetail(targetLod);
        }
        isLoaded = determineLoadedState();
    }

    @CheckForNull
    DataTile getMapTile(Tile tile) {
        return cacheManager.get(new TileTimeKey(tile, currentTime));
    }

    private void updateRendererLevelOfDetail(int levelOfDetail) {
        // Only the manager whose time the renderer is showing may change its level of detail;
        // managers for other times would otherwise fight over it.
        if(renderer.getCurrentTime() == currentTime) {
            renderer.setLevelOfDetail(levelOfDetail);
        }
    }

    private LoadingBucket createBucketForLod(LatLngBounds bounds, int lod, boolean placeholdersWanted) {
        LoadingBucket bucket = new LoadingBucket();

        TileGrid grid = Tile.tilesInBounds(bounds, lod);

        for (Tile tile : grid) {
            addTileToBucket(bucket, tile);
        }

        // Placeholders are only looked up when something is still missing; a fully cached grid
        // needs none.
        if (placeholdersWanted && !bucket.isEverythingLoaded()) {
            Map<Tile, DataTile> localPlaceHolders = tileFinder.findPlaceholders(bounds, lod, currentTime);

            // Give the renderer each tile of the grid together with its placeholder, where one was found.
            for (Tile tile : grid) {
                DataTile nativeTile = cacheManager.get(new TileTimeKey(tile, currentTime));
                DataTile placeHolderTile = localPlaceHolders.get(tile);
                // Grid tiles without a placeholder are not handed to the renderer here; they
                // arrive later through the pending set.
                if (placeHolderTile != null) {
                    renderer.addTileWithPlaceholder(nativeTile, placeHolderTile);
                }
            }
            // Don't update the renderer level of detail if there are no placeholders.
            if(!localPlaceHolders.isEmpty()) {
                updateRendererLevelOfDetail(targetLod);
            }
        }
        return bucket;
    }

    /**
     * Add a tile to the loading bucket.
     *
     * @param loadingBucket The bucket.
     * @param tile The tile to add.
     */
    private void addTileToBucket(LoadingBucket loadingBucket, Tile tile) {
        final TileTimeKey key = new TileTimeKey(tile, currentTime);
        DataTile data = cacheManager.get(key);
        // A cache miss creates the tile and its native side at once, so later lookups for the same
        // key return this instance.
        if (data == null) {
            data = renderer.createTile(productInfo, tile, currentTime);
            data.createNative();
            cacheManager.put(key, data);
        }
        // Pending tiles are collected in a set, so a tile seen by several buckets is added to the
        // renderer only once.
        if (data.needsAdd()) {
            tilesToAdd.add(data);
        }
        loadingBucket.addTile(data);
    }

    void onMapTileDataLoaded(Tile tile, int productType, NativeBuffer buffer, @Nullable Long runTime) {
        final DataTile dataTile = getOrCreateTile(tile);
        // Run time is recorded even when the tile is already loaded and the data is then dropped.
        dataTile.setRunTime(runTime);
        if (dataTile.isLoaded()) {
            // Already has complete data so don't add it again
            return;
        }
        dataTile.setData(productType, buffer);
        // Data for zooms finer than the target is stored on the tile but leaves buckets and the
        // pending set untouched.
        if (tile.getZoom() <= targetLod) {
            if (dataTile.isLoaded()) {
                tilesToAdd.add(dataTile);
            }
            onTileUpdated(tile, dataTile, dataTile.isLoaded());
        }
        isLoaded = determineLoadedState();
    }

    void onMapTileDataEmpty(Tile tile, int productType, @Nullable Long runTime) {
        final DataTile dataTile = getOrCreateTile(tile);
        dataTile.setRunTime(runTime);
        if (dataTile.isLoaded()) {
            // Already has complete data so don't add it again
            return;
        }
        // Like data, the empty mark is kept on tiles finer than the target, for when their zoom
        // is shown.
        dataTile.markDataEmpty(productType);
        if (tile.getZoom() <= targetLod) {
            // A tile loaded with every layer empty is never added to the renderer, yet it still
            // completes its bucket.
            if (dataTile.isLoaded() && !dataTile.isDataEmpty()) {
                tilesToAdd.add(dataTile);
            }
            onTileUpdated(tile, dataTile, dataTile.isLoaded());
        }
        isLoaded = determineLoadedState();
    }

    void onMapTileDataError(Tile tile) {
        //The tile counts as finished loading (although not with real data).
        //Only mark it complete in its loading bucket if this tile hasn't succeeded in loading before.
        final DataTile dataTile = getOrCreateTile(tile);
        if (dataTile.isLoaded()) {
            // Already has complete data so don't add it again
            return;
        }
        // An error counts as completion in the bucket so loading is not blocked forever by a tile
        // that will never arrive.
        if (tile.getZoom() <= targetLod) {
            onTileUpdated(tile, dataTile, true);
        }
        isLoaded = determineLoadedState();
    }

    void removeTile(DataTile dataTile) {
        tilesToAdd.remove(dataTile);
        LoadingBucket loadingBucket = loadingBuckets.get(dataTile.getZoom());
        if (loadingBucket != null) {
            loadingBucket.removeTile(dataTile);
        }
    }

    boolean isLoaded() {
        return isLoaded;
    }

    /**
     * Adds the tiles in the current screen bounds at the target level of detail to the target loading bucket,
     * creating tiles that are not cached yet.
     */
    void updateTilesInBuckets() {
        // Only the target bucket takes them: a bucket of another zoom is never told they completed.
        final LoadingBucket targetBucket = loadingBuckets.get(targetLod);
        if (targetBucket == null) {
            return;
        }
        Iterable<Tile> tiles = Tile.tilesInBounds(screenBounds.getBounds(), targetLod);
        for (Tile tile : tiles) {
            targetBucket.addTile(getOrCreateTile(tile));
        }
    }

    private boolean determineLoadedState() {
        // A target of -1 means nothing is to be drawn, so the state counts as loaded.
        if (targetLod == -1) {
            return true;
        }

        final LoadingBucket loadingBucket = loadingBuckets.get(targetLod);
        // First compare counters.  If enough tiles are loaded we're done.
        if (loadingBucket != null && loadingBucket.isEverythingLoaded()) {
            return true;
        }

        // Otherwise, if the state includes placeholders, it is loaded when placeholders are available.
        if(loadedIncludesPlaceholders) {
            final Map<Tile, DataTile> localPlaceHolders = tileFinder.findPlaceholders(screenBounds.getBounds(), targetLod, currentTime);
            return !localPlaceHolders.isEmpty();
        }

        return false;
    }

    private void onTileUpdated(Tile tile, DataTile dataTile, boolean updateBuckets) {
        LoadingBucket loadingBucket = loadingBuckets.get(tile.getZoom());
        // A result for a zoom with no bucket gets one built over the current bounds, without
        // placeholders.
        if (loadingBucket == null) {
            loadingBucket = createBucketForLod(screenBounds.getBounds(), tile.getZoom(), false);
            loadingBuckets.put(tile.getZoom(), loadingBucket);
        }
        if (updateBuckets) {
            loadingBucket.onTileComplete(dataTile);
            checkAllTilesLoaded(tile.getZoom());
        }
    }

    private DataTile getOrCreateTile(Tile tile) {
        final TileTimeKey tileTimeKey = new TileTimeKey(tile, currentTime);
        DataTile dataTile = cacheManager.get(tileTimeKey);
        if (dataTile == null) {
            dataTile = renderer.createTile(productInfo, tile, currentTime);
            dataTile.createNative();
            cacheManager.put(tileTimeKey, dataTile);
        }
        return dataTile;
    }

    private void checkAllTilesLoaded(int lod) {
        LoadingBucket loadingBucket = loadingBuckets.get(lod);
        // Assumes a bucket exists for this zoom; every caller creates or stores one first.
        if (!loadingBucket.isEverythingLoaded()) {
            return;
        }

        if (lod == targetLod) {
            updateRendererLevelOfDetail(targetLod);
            addAllPendingTiles(tilesToAdd);
        } else {
            // A coarser bucket finishing releases only pending tiles at or below its zoom, keeping
            // finer tiles queued until their own bucket completes.
            addSomePendingTiles(lod, tilesToAdd);
        }
    }

    /**
     * Add tiles to the renderer if their zoom level is <= the zoom level of the loading bucket that has just completed.
     * @param lod The zoom level of the loading bucket that has just completed.
     * @param pendingTiles The collection of pending tiles
     */
    private void addSomePendingTiles(int lod, Collection<DataTile> pendingTiles) {
        // only add tiles that have a zoom that is less than or equal to the zoom that's finished
        final Collection<DataTile> readyTiles = new ArrayList<>(pendingTiles.size());
        final Iterator<DataTile> iterator = pendingTiles.iterator();
        while (iterator.hasNext()) {
            DataTile pendingTile = iterator.next();
            if (pendingTile.getZoom() <= lod) {
                readyTiles.add(pendingTile);
                iterator.remove();
            }
        }
        renderer.addTiles(readyTiles);
        // With placeholders on, the buckets are rebuilt so the newly added coarse tiles can serve
        // as placeholders; this clears all buckets, including the one that just completed.
        if (placeholdersWanted) {
            // recalculate the buckets and placeholders for the current screen bounds
            updateScreenBounds(screenBounds, true);
        }
    }

    private void addAllPendingTiles(Collection<DataTile> pendingTiles) {
        if (!pendingTiles.isEmpty()) {
            renderer.addTiles(pendingTiles);
            pendingTiles.clear();
        }
    }
}
