/*
 * A DataFeatureLayerBuilder that gives tiled features a tile-aware loading bucket backed by an LRU
 * tile cache. Most members override the parent's setters only to return this builder's type, so
 * chained calls can keep calling methods of this class. The real behavior it adds is
 * createLoadingBucket, which the parent class calls with its validator and pool. Each call builds
 * a new cache manager sized by the configured tile cache size and wraps it in a
 * TiledFeatureLoadingBucket.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.FeatureDataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.layer.tile.cache.TileEvictingLruCache;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.render.overlay.OverlayRenderer;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builder for TiledFeatureLayer layers.
 *
 * This builder allows end users to configure TiledFeatureLayer-oriented Layers.
 */
@NotThreadSafe
public class TiledFeatureLayerBuilder extends DataFeatureLayerBuilder {

  public TiledFeatureLayerBuilder(PangeaConfig pangeaConfig) {
    super(pangeaConfig);
  }

  /**
   * Every setter override here follows the same pattern: it passes the value unchanged to the
   * parent and returns this with the narrower type.
   */
  @Override
  public TiledFeatureLayerBuilder setTileDownloadCalculator(
      TileDownloadCalculator tileDownloadCalculator)
  {
    super.setTileDownloadCalculator(tileDownloadCalculator);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setDataProvider(FeatureDataProvider dataProvider) {
    super.setDataProvider(dataProvider);
    return this;
  }

  /**
   * Nullable values, like the refresh rate here and the validity windows below, are passed on as
   * given, and the parent decides what null means.
   */
  @Override
  public TiledFeatureLayerBuilder setRefreshRate(@Nullable Long refreshRate) {
    super.setRefreshRate(refreshRate);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setProductIdentifier(ProductIdentifier productIdentifier) {
    super.setProductIdentifier(productIdentifier);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setValidBackwards(@Nullable Long validBackwards) {
    super.setValidBackwards(validBackwards);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setValidForwards(@Nullable Long validForwards) {
    super.setValidForwards(validForwards);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setFeatureFilterer(FeatureFilterer featureFilterer) {
    super.setFeatureFilterer(featureFilterer);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setFeatureSorter(FeatureSorter featureSorter) {
    super.setFeatureSorter(featureSorter);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setFeatureStyler(FeatureStyler featureStyler) {
    super.setFeatureStyler(featureStyler);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setFeatureComputer(FeatureComputer featureComputer) {
    super.setFeatureComputer(featureComputer);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setRenderer(OverlayRenderer renderer) {
    super.setRenderer(renderer);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setLayerId(@Nullable String layerId) {
    super.setLayerId(layerId);
    return this;
  }

  @Override
  public TiledFeatureLayerBuilder setOpacityThreshold(float opacityThreshold) {
    super.setOpacityThreshold(opacityThreshold);
    return this;
  }

  @Override
  protected FeatureLoadingBucket createLoadingBucket(
      final FeatureValidator featureValidator,
      final FeaturePool featurePool
  ) {
    // A new manager and cache are made on each call, so a bucket never shares its cache with
    // another bucket built here. Capacity comes from PangeaConfig's tile cache size.
    final TileLruCacheManager<FeatureTimeBucket> cacheManager = new TileLruCacheManager<>(
        new TileEvictingLruCache<>(this.getPangeaConfig().getTileCacheSize())
    );
    // The same validator and pool the parent passed in go to the tiled bucket, together with this
    // bucket's own cache manager.
    return new TiledFeatureLoadingBucket(featureValidator, featurePool, cacheManager);
  }
}
