/*
 * Keeps one feature bucket per tile and request time in an LRU tile cache, and answers which
 * features to draw for the visible tile grid at the current time. setCurrentRequest records the
 * requested times. It rebuilds the active tile/time keys from the grid stored by the last
 * setScreenBounds, and passes plain times and time ranges to the cache as survivors. The load
 * callbacks fill buckets that are created on demand, and report whether their key is active. Until
 * setScreenBounds sets a grid, there are no active keys, isLoaded is true and getCurrentFeatures
 * is empty.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.tile.TimeRange;
import com.weather.pangea.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class TiledFeatureLoadingBucket implements FeatureLoadingBucket {
    private final FeatureValidator featureValidator;
    private final FeaturePool featurePool;

    /**
     * Map from tile/time key to its bucket; getFeatureTimeBucket locks on this object while it
     * does its lookup-or-insert.
     */
    private final TileLruCacheManager<FeatureTimeBucket> cacheManager;

    /**
     * activeTimes is the last request. activeTiles is every grid tile paired with every one of
     * those times; it is a HashSet so the callbacks' contains checks stay cheap.
     */
    private final Collection<RequestTime> activeTimes = new ArrayList<>();
    private final Collection<TileTimeKey> activeTiles = new HashSet<>();
    private long currentTime;

    /**
     * Each request time lands in exactly one of these two lists: in the ranges list if it carries
     * a TimeRange, otherwise its plain time goes in the times list.
     */
    protected final Collection<Long> survivorTimes = new ArrayList<>();
    protected final Collection<TimeRange> survivorTimeRanges = new ArrayList<>();

    /**
     * Null until setScreenBounds is called with a level of detail other than -1, and again
     * whenever it is called with -1.
     */
    @Nullable private TileGrid tilesInBound;

    TiledFeatureLoadingBucket(FeatureValidator featureValidator,
                              FeaturePool featurePool,
                              TileLruCacheManager<FeatureTimeBucket> cacheManager)
    {
        this.featureValidator = Preconditions.checkNotNull(featureValidator, "featureValidator cannot be null");
        this.featurePool = Preconditions.checkNotNull(featurePool, "featurePool cannot be null");
        this.cacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager cannot be null");
    }

    @Override
    public void setCurrentRequest(final long currentTime, final Collection<RequestTime> requestTimes) {

        this.currentTime = currentTime;

        // These collections are reused between requests, so they must be emptied first or earlier
        // requests would keep piling up.
        survivorTimes.clear();
        survivorTimeRanges.clear();
        activeTimes.clear();

        activeTimes.addAll(requestTimes);
        // Uses the grid stored by the last setScreenBounds, so a request made before any bounds
        // leaves activeTiles empty.
        setRequiredTiles(activeTiles, activeTimes);

        survivorTimes.addAll(getTimesFromRequestTimes(requestTimes));
        survivorTimeRanges.addAll(getTimeRangesFromRequestTimes(requestTimes));

        updateCacheTimesAndRanges(survivorTimes, survivorTimeRanges);

        // Runs after the survivors are updated, so every cached bucket is retried against the new
        // request.
        retryCachedTiles();
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    @Override
    public void trimCache() {
        // Drops cached buckets whose time is not among the times of the last setCurrentRequest.
        cacheManager.trimTilesNotInRequestTimes(activeTimes);
    }

    @Override
    public void trimCacheWithPolicy(CleanupPolicy cleanupPolicy) {
        cacheManager.trimCacheWithPolicy(cleanupPolicy);
    }

    @Override
    public void updateCacheTimesAndRanges(Collection<Long> survivorTimes, Collection<TimeRange> survivorTimeRanges) {
        cacheManager.setSurvivorTimes(survivorTimes);
        cacheManager.setSurvivorTimeRanges(survivorTimeRanges);
    }

    @Override
    public void retryCachedTiles() {
        for (FeatureTimeBucket bucket : cacheManager.getCacheSnapshot().values()) {
            bucket.retry();
        }

    }

    @Override
    public boolean isLoadNeeded(RequestTime requestTime, Tile tile) {
        // Has a side effect: if no bucket exists yet, an empty one is created and cached for the
        // key.
        FeatureTimeBucket bucket = getFeatureTimeBucket(new TileTimeKey(tile, requestTime));
        return !bucket.isLoadComplete();
    }

    @Override
    public boolean onComplete(Iterable<Feature> features, RequestTime requestTime, Tile tile) {
        TileTimeKey key = new TileTimeKey(tile, requestTime);
        getFeatureTimeBucket(key).onComplete(features);
        // Returns true only if the result belongs to the current view. A tile that arrives for a
        // time that is no longer requested is still stored, but returns false.
        return activeTiles.contains(key);
    }

    @Override
    public boolean onNoData(RequestTime requestTime, Tile tile) {
        TileTimeKey key = new TileTimeKey(tile, requestTime);
        getFeatureTimeBucket(key).onNoData();
        return activeTiles.contains(key);
    }

    @Override
    public boolean onError(RequestTime requestTime, Tile tile) {
        TileTimeKey key = new TileTimeKey(tile, requestTime);
        getFeatureTimeBucket(key).onError();
        return activeTiles.contains(key);
    }

    @Override
    public Collection<Feature> getCurrentFeatures() {
        // No grid yet, or the level of detail is -1: there is nothing on screen to draw.
        if(tilesInBound == null) {
            return Collections.emptyList();
        }

        // A set, so a feature held by several tiles or times is returned once, as judged by its
        // equals.
        Collection<Feature> features = new HashSet<>();

        for (Map.Entry<TileTimeKey, FeatureTimeBucket> entry : cacheManager.getCacheSnapshot().entrySet()) {

            // Checks only the tile, so the buckets of every cached time for a visible tile are
            // read, and the validator is left to filter by currentTime.
            if (tilesInBound.contains(entry.getKey().getTile())) {
                for (Feature f : entry.getValue().getFeatures()) {
                    if (featureValidator.isValid(f, currentTime)) {
                        features.add(f);
                    }
                }
            }
        }

        return features;
    }

    @Override
    public boolean isLoaded() {
        return isAllTilesLoaded(activeTiles);
    }

    protected boolean isAllTilesLoaded(Iterable<TileTimeKey> tiles) {
        // An empty collection gives true. The loop stops at the first incomplete bucket, and any
        // missing bucket is created as a side effect.
        boolean ret = true;

        for (TileTimeKey tileTimeKey : tiles) {
            if(!getFeatureTimeBucket(tileTimeKey).isLoadComplete()) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    @Override
    public boolean setScreenBounds(final ScreenBounds bounds, final int currentLod) {
        cacheManager.setBounds(bounds.getBounds());
        cacheManager.setLod(currentLod);

        TileGrid tileGrid;
        // A level of detail of -1 means no grid. For example, zooming to -1 after a valid level
        // changes the grid to null, which counts as a change.
        if(currentLod == -1) {
            tileGrid = null;
        } else {
            tileGrid = Tile.tilesInBounds(bounds.getBounds(), currentLod);
        }

        // Compares with null allowed on either side, so going from null to null is no change.
        boolean hasTileGridChanged = !ObjectUtils.equalsWithNull(tileGrid, tilesInBound);
        tilesInBound = tileGrid;
        if(hasTileGridChanged) {
            onTileBoundsChanged();
        }
        // Retries on every bounds update, even when the grid is unchanged.
        retryCachedTiles();

        return hasTileGridChanged;
    }

    protected void onTileBoundsChanged() {
        setRequiredTiles(activeTiles, activeTimes);
    }

    private FeatureTimeBucket getFeatureTimeBucket(final TileTimeKey tileTimeKey) {
        // Locks so that the get and the put act as one step for any other caller that locks the
        // same cache manager.
        synchronized (cacheManager) {
            FeatureTimeBucket featureTimeBucket = cacheManager.get(tileTimeKey);

            if(featureTimeBucket == null) {
                featureTimeBucket = new FeatureTimeBucket(featurePool);
                cacheManager.put(tileTimeKey, featureTimeBucket);
            }

            return featureTimeBucket;
        }
    }

    protected void setRequiredTiles(final Collection<TileTimeKey> tiles,
                                    final Iterable<RequestTime> requestTimes)
    {
        // Example: a grid of 4 tiles and 3 request times gives 12 keys.
        tiles.clear();
        if(tilesInBound != null) {
            for (Tile tile : tilesInBound) {
                for (RequestTime requestTime : requestTimes) {
                    tiles.add(new TileTimeKey(tile, requestTime));
                }
            }
        }
    }

    /**
     * Only times without a range are kept; ranged request times go to
     * getTimeRangesFromRequestTimes instead.
     */
    protected Collection<Long> getTimesFromRequestTimes(final Iterable<RequestTime> requestTimes) {
        final Collection<Long> requestedTimesWithoutTimeRanges = new ArrayList<>();
        for (RequestTime requestTime : requestTimes) {
            if (requestTime.getTimeRange() == null) {
                requestedTimesWithoutTimeRanges.add(requestTime.getTime());
            }
        }
        return requestedTimesWithoutTimeRanges;
    }

    protected Collection<TimeRange> getTimeRangesFromRequestTimes(final Iterable<RequestTime> requestTimes) {
        final Collection<TimeRange> requestedTimeRanges = new ArrayList<>();
        for (RequestTime requestTime : requestTimes) {
            final TimeRange timeRange = requestTime.getTimeRange();
            if (timeRange != null) {
                requestedTimeRanges.add(timeRange);
            }
        }
        return requestedTimeRanges;
    }
}
