/*
 * Tracks one FeatureTimeBucket per RequestTime and ignores the tile argument, so a whole request
 * time loads as one unit. setCurrentRequest replaces the map, keeping existing buckets for times
 * still wanted and dropping the rest. The load callbacks then fill whichever bucket matches.
 * getCurrentFeatures merges every bucket's features that the validator accepts at currentTime. The
 * cache-trimming methods do nothing.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.tile.TimeRange;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class NonTiledFeatureLoadingBucket implements FeatureLoadingBucket {

  // Access must be synchronized on itself
  private final Map<RequestTime, FeatureTimeBucket> currentRequests = new HashMap<>();

  private final FeatureValidator featureValidator;
  private final FeaturePool featurePool;

  private long currentTime;

  /**
   * Creates a new bucket collection instance
   *
   * @param featureValidator The validator to shutout non-applicable features
   */
  NonTiledFeatureLoadingBucket(
      final FeatureValidator featureValidator,
      final FeaturePool featurePool
  ) {
    this.featureValidator =
        Preconditions.checkNotNull(featureValidator, "featureValidator cannot be null");
    this.featurePool = Preconditions.checkNotNull(featurePool, "featurePool cannot be null");
  }

  @Override
  public void setCurrentRequest(
      final long currentTime,
      final Collection<RequestTime> needsToBeLoaded
  ) {
    this.currentTime = currentTime;

    // The new map is built first, outside the lock, and then swapped in with clear and putAll
    // under the lock.
    final Map<RequestTime, FeatureTimeBucket> retainedBuckets =
        new HashMap<>(needsToBeLoaded.size());
    for (final RequestTime requestTime : needsToBeLoaded) {
      FeatureTimeBucket bucket = this.currentRequests.get(requestTime);
      if (bucket == null) {
        bucket = new FeatureTimeBucket(this.featurePool);
      }
      // Every kept bucket is retried. For example, if times A (loaded) and B (failed) are held and
      // the new list is B and C, then A is dropped, B becomes needed again, and C starts empty.
      // Both B and C then report that a load is needed.
      bucket.retry();
      retainedBuckets.put(requestTime, bucket);
    }

    // Always clear the current buckets and add the new ones found.
    synchronized (this.currentRequests) {
      this.currentRequests.clear();
      this.currentRequests.putAll(retainedBuckets);
    }
  }

  @Override
  public long getCurrentTime() {
    return this.currentTime;
  }

  @Override
  public boolean isLoadNeeded(
      final RequestTime request,
      final Tile tile
  ) {
    synchronized (this.currentRequests) {
      final FeatureTimeBucket bucket = this.currentRequests.get(request);
      // A time that is not in the current set returns false, so its downloads are filtered out.
      return bucket != null && !bucket.isLoadComplete();
    }
  }

  @Override
  public boolean onComplete(
      final Iterable<Feature> features,
      final RequestTime request,
      final Tile tile
  ) {
    // A result for a time that was dropped since the request was made returns false, and its
    // features are not stored.
    final FeatureTimeBucket bucket = this.currentRequests.get(request);
    if (bucket != null) {
      bucket.onComplete(features);
      return true;
    }
    return false;
  }

  @Override
  public boolean onNoData(
      final RequestTime request,
      final Tile tile
  ) {
    final FeatureTimeBucket bucket = this.currentRequests.get(request);
    if (bucket != null) {
      bucket.onNoData();
      return true;
    }
    return false;
  }

  @Override
  public boolean onError(
      final RequestTime request,
      final Tile tile
  ) {
    final FeatureTimeBucket bucket = this.currentRequests.get(request);
    if (bucket != null) {
      bucket.onError();
      return true;
    }
    return false;
  }

  @Override
  public Collection<Feature> getCurrentFeatures() {
    // The HashSet merges a feature that appears under more than one request time, using its equals
    // and hashCode.
    final Collection<Feature> features = new HashSet<>();
    for (final FeatureTimeBucket bucket : this.currentRequests.values()) {
      for (final Feature feature : bucket.getFeatures()) {
        if (this.featureValidator.isValid(feature, this.currentTime)) {
          features.add(feature);
        }
      }
    }

    return features;
  }

  @Override
  public boolean isLoaded() {
    // With no current requests the loop never runs, so the set counts as loaded.
    for (final FeatureTimeBucket bucket : this.currentRequests.values()) {
      if (!bucket.isLoadComplete()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void retryCachedTiles() {
    for (final FeatureTimeBucket bucket : this.currentRequests.values()) {
      bucket.retry();
    }
  }

  /**
   * There is no tile cache to evict here, so eviction is never immediate.
   */
  @Override
  public boolean setScreenBounds(ScreenBounds screenBounds, int maxLevel) {
    return false;
  }

  @Override
  public void trimCache() {
    // No-op
  }

  @Override
  public void updateCacheTimesAndRanges(final Collection<Long> times, final Collection<TimeRange> ranges) {
    // No-op
  }

  @Override
  public void trimCacheWithPolicy(final CleanupPolicy cleanupPolicy) {
    // No-op
  }
}
