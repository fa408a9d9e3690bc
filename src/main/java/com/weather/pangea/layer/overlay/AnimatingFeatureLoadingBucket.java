/*
 * Extends the tiled loading bucket with a loading request that is tracked apart from the current
 * request. setLoadingRequest records the loading times, works out which tiles they require, adds
 * their times and ranges to the survivor sets the cache keeps, then retries cached tiles. The
 * completion, no-data and error callbacks report a tile as wanted when it is among the loading
 * tiles (or, on completion, when the base wants it). isLoaded looks only at loading tiles, and
 * trimCache does nothing.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link FeatureLoadingBucket} used by {@link AnimatingFeatureLayer}
 */
@NotThreadSafe
class AnimatingFeatureLoadingBucket extends TiledFeatureLoadingBucket {

    /**
     * Filled by setRequiredTiles and used for membership checks in the callbacks; duplicates
     * collapse in the set.
     */
    private final Collection<TileTimeKey> loadingTiles = new HashSet<>();
    /**
     * Kept so that a tile bounds change can recompute loadingTiles.
     */
    private final Collection<RequestTime> loadingTimes = new ArrayList<>();

    /**
     * Creates a new AnimatingFeatureLoadingBucket
     *  @param featureValidator The validator used to validate features obtained in a request
     * @param featurePool The FeaturePool where the features are added
     * @param tileLruCacheManager The cache manager for loaded tiles
     */
    AnimatingFeatureLoadingBucket(FeatureValidator featureValidator, FeaturePool featurePool, TileLruCacheManager<FeatureTimeBucket>
            tileLruCacheManager) {
        super(featureValidator, featurePool, tileLruCacheManager);
    }

    void setLoadingRequest(Collection<RequestTime> newTimes) {
        // Replaces the previous loading times rather than appending.
        loadingTimes.clear();
        loadingTimes.addAll(newTimes);
        setRequiredTiles(loadingTiles, loadingTimes);
        // Loading times and ranges are added to the survivor sets; nothing in this class removes
        // them.
        survivorTimes.addAll(getTimesFromRequestTimes(newTimes));
        survivorTimeRanges.addAll(getTimeRangesFromRequestTimes(newTimes));
        updateCacheTimesAndRanges(survivorTimes, survivorTimeRanges);
        retryCachedTiles();
    }

    @Override
    public boolean isLoaded() {
        // Only tiles of the loading request count; tiles of the current request are not checked.
        return isAllTilesLoaded(loadingTiles);
    }

    @Override
    public boolean onComplete(Iterable<Feature> features, RequestTime requestTime, Tile tile) {
        TileTimeKey tileTimeKey = new TileTimeKey(tile, requestTime);
        // The base handling always runs; the result is true if the base wanted the tile or it is a
        // loading tile.
        boolean wanted = super.onComplete(features, requestTime, tile);
        return wanted || loadingTiles.contains(tileTimeKey);
    }

    @Override
    public boolean onNoData(RequestTime requestTime, Tile tile) {
        // The base result is discarded; only loading tile membership is returned.
        super.onNoData(requestTime, tile);
        TileTimeKey tileTimeKey = new TileTimeKey(tile, requestTime);
        return loadingTiles.contains(tileTimeKey);
    }

    @Override
    public boolean onError(RequestTime requestTime, Tile tile) {
        super.onError(requestTime, tile);
        TileTimeKey tileTimeKey = new TileTimeKey(tile, requestTime);
        return loadingTiles.contains(tileTimeKey);
    }

    @Override
    protected void onTileBoundsChanged() {
        super.onTileBoundsChanged();
        // After the base reacts to the new bounds, the loading tiles are rebuilt for the same
        // loading times.
        setRequiredTiles(loadingTiles, loadingTimes);
    }

    @Override
    public void trimCache() {
        // No-op for animating
    }

}
