package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.tile.TimeRange;

import java.util.Collection;

import net.jcip.annotations.NotThreadSafe;

/**
 * Tracks feature loading per request time and tile for one layer. Not thread safe, so callers must
 * confine mutation to one thread; the download-side filterer only calls isLoadNeeded, which
 * implementations must guard themselves.
 */
@NotThreadSafe
public interface FeatureLoadingBucket {

  /**
   * Sets the current time and bounds for features to be retrieved. This allows the collection to
   * trim based on these parameters in the {@link #getCurrentFeatures()} method.
   *
   * @param currentTime   The current time.
   * @param requestTimes  The requests that need to be in the collection returned from
   *                      {@link #getCurrentFeatures()}. Features may be present in this collection
   *                      at different times, but just these need to be present in the collection to
   *                      be returned.
   */
  void setCurrentRequest(
      long currentTime,
      Collection<RequestTime> requestTimes
  );

  /**
   * Gets the current time used to filter features.
   */
  long getCurrentTime();

  /**
   * Checks to see if the data for the given factors needs to be loaded.
   *
   * @param request The request time of the tile to check.
   * @param tile    The tile to check.
   */
  boolean isLoadNeeded(
      RequestTime request,
      Tile tile
  );

  /**
   * Handles the result of a data loading event.
   *
   * @param request The request time of the tile to check.
   * @param tile    The tile to check.
   * @return True if the configuration matched, false if not.
   */
  boolean onComplete(Iterable<Feature> features, RequestTime request, Tile tile);

  /**
   * Handles the result of a data loading event.
   *
   * @param request The request time of the tile to check.
   * @param tile    The tile to check.
   * @return True if the configuration matched, false if not.
   */
  boolean onNoData(
      RequestTime request,
      Tile tile
  );

  /**
   * Handles the result of a data loading event.
   *
   * @param request The request time of the tile to check.
   * @param tile    The tile to check.
   * @return True if the configuration matched, false if not.
   */
  boolean onError(
      RequestTime request,
      Tile tile
  );

  /**
   * Returns a collection of all the features for the current set in the bucket.
   *
   * @return The features contained within the current time.
   */
  Collection<Feature> getCurrentFeatures();

  /**
   * Determines if the current set is loaded and maintained between updates.
   *
   * @return True if the set is loaded, false if not.
   */
  boolean isLoaded();

  /**
   * Retries any errors/incomplete requests when doing an update with the same parameters and
   * features (i.e. after a resume).
   */
  void retryCachedTiles();

  /**
   * Sets the screen bounds that can be used by cache collection implementation.
   * For example tiled implementation may use the bounds to tell the caches to evict tiles
   * that are no longer needed.
   *
   * @param screenBounds The latest camera bounds during a camera change event
   * @param maxLevel The max level of tiles for this layer/product
   * @return True if cache eviction was immediate
   */
  boolean setScreenBounds(ScreenBounds screenBounds, int maxLevel);

  /**
   * Informs the cache manager that the next time {@link #getCurrentFeatures()} is called it can
   * trim its cache base on internal configuration and time/dat set. If the manager determines
   * it needs to be trimmed it should trim then. The trimming should only take place if
   * requirements are met when calling this method.
   */
  void trimCache();

  /**
   * Informs the cache manager to trim based on a cleanup policy
   * @param cleanupPolicy The policy to trim with
   */
  void trimCacheWithPolicy(final CleanupPolicy cleanupPolicy);

  /**
   * Updates the cache manager with the latest times and ranges it needs to load
   * If it loaded some time/dates for these times/ranges they should stay in the cache
   *
   * @param times times to make sure are in the cache
   * @param ranges time/date ranges to make sure are in the cache
   */
  void updateCacheTimesAndRanges(Collection<Long> times, Collection<TimeRange> ranges);


}
