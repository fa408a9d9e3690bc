/*
 * Adapts a FeatureLoadingBucket to the download filter contract. A download goes ahead exactly
 * when the bucket reports a load is needed for its request time and tile; userData plays no part.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.dal.TileRequestFilterer;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
class LoadingBucketTileRequestFilterer<UserDataT> implements
    TileRequestFilterer<UserDataT>
{
  private final FeatureLoadingBucket loadingBucket;

  LoadingBucketTileRequestFilterer(final FeatureLoadingBucket loadingBucket) {
    this.loadingBucket = loadingBucket;
  }

  @Override
  public boolean isDownloadNeeded(
      final TileDownloadParameters download,
      final UserDataT userData
  ) {
    return this.loadingBucket.isLoadNeeded(download.getTileRequestTime(), download.getTile());
  }
}
