/*
 * Configures and builds an AnimatingFeatureLayer. Each setter override delegates to the superclass
 * and returns this typed as AnimatingFeatureLayerBuilder, so chained calls keep the subclass type.
 * It supplies a FeatureRequestGenerator and an AnimatingFeatureLoadingBucket backed by an LRU tile
 * cache sized from the PangeaConfig. build validates, fills defaults and reinitializes the
 * download calculator before the layer is constructed from this builder.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.FeatureDataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.layer.tile.cache.TileEvictingLruCache;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.RequestGenerator;
import com.weather.pangea.render.overlay.OverlayRenderer;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link AnimatingFeatureLayer} builder.
 *
 */
@NotThreadSafe
public class AnimatingFeatureLayerBuilder extends DataFeatureLayerBuilder {

    /**
     * Creates the builder
     * @param pangeaConfig The PangeaConfig; may not be null
     */
    public AnimatingFeatureLayerBuilder(PangeaConfig pangeaConfig) {
        // The superclass constructors reject a null config and create the overlays set and feature
        // set on the config's event bus.
        super(pangeaConfig);
    }

    @Override
    public AnimatingFeatureLayerBuilder setTileDownloadCalculator(TileDownloadCalculator tileDownloadCalculator) {
        super.setTileDownloadCalculator(tileDownloadCalculator);
        // Returning this keeps chaining on the subclass type, for example
        // setDataProvider(p).setRenderer(r).build() yields an AnimatingFeatureLayer.
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setDataProvider(FeatureDataProvider dataProvider) {
        super.setDataProvider(dataProvider);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setRefreshRate(@Nullable Long refreshRate) {
        // A null refresh rate is accepted.
        super.setRefreshRate(refreshRate);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setProductIdentifier(ProductIdentifier productIdentifier) {
        super.setProductIdentifier(productIdentifier);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setValidBackwards(@Nullable Long liveBackTime) {
        super.setValidBackwards(liveBackTime);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setValidForwards(@Nullable Long liveForwardTime) {
        super.setValidForwards(liveForwardTime);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setFeatureFilterer(FeatureFilterer featureFilterer) {
        // The filterer, sorter and styler are rejected when null and are only used when no style
        // pipeline has been set by build time.
        super.setFeatureFilterer(featureFilterer);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setFeatureSorter(FeatureSorter featureSorter) {
        super.setFeatureSorter(featureSorter);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setFeatureStyler(FeatureStyler featureStyler) {
        super.setFeatureStyler(featureStyler);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setFeatureComputer(FeatureComputer featureComputer) {
        super.setFeatureComputer(featureComputer);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setRenderer(OverlayRenderer renderer) {
        // A renderer is required; build fails in validateBuildState without one.
        super.setRenderer(renderer);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setLayerId(@Nullable String layerId) {
        super.setLayerId(layerId);
        return this;
    }

    @Override
    public AnimatingFeatureLayerBuilder setOpacityThreshold(float opacityThreshold) {
        // Not range checked here; it stays at 0 if never set.
        super.setOpacityThreshold(opacityThreshold);
        return this;
    }

    @Override
    protected RequestGenerator createRequestGenerator() {
        // Each call creates a new generator.
        return new FeatureRequestGenerator();
    }

    @Override
    protected FeatureLoadingBucket createLoadingBucket(FeatureValidator featureValidator, FeaturePool featurePool) {
        // The cache holds up to the config's tile cache size and is created fresh for each bucket.
        TileLruCacheManager<FeatureTimeBucket> cacheManager = new TileLruCacheManager<>(
                new TileEvictingLruCache<>(getPangeaConfig().getTileCacheSize()));
        // The layer constructor casts the builder's loading bucket to this type, so this must stay
        // an AnimatingFeatureLoadingBucket.
        return new AnimatingFeatureLoadingBucket(featureValidator, featurePool, cacheManager);
    }

    @Override
    public AnimatingFeatureLayer build() {
        // Validation runs first, so a missing renderer fails before any defaults are created.
        validateBuildState();

        // Adds a DefaultFeatureComputer if none was set, and builds a style pipeline from the
        // filterer, sorter and styler (defaulting each) if no pipeline was set.
        createDefaultValues();
        // Runs after the defaults are filled and just before the layer reads this builder's state.
        reInitTileDownloadCalculator();

        return new AnimatingFeatureLayer(this);
    }

}
