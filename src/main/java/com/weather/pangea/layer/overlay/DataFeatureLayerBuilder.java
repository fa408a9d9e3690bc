package com.weather.pangea.layer.overlay;

import android.os.Handler;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.FeatureDataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.ZeroTileDownloadCalculator;
import com.weather.pangea.dal.ZoomCheckedTileDownloadCalculatorWrapper;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.SystemTimeOverrideRequestGenerator;
import com.weather.pangea.layer.ValidTimesFilterer;
import com.weather.pangea.layer.internal.ProductInfoRefresher;
import com.weather.pangea.layer.tile.IdentityValidTimeFilterer;
import com.weather.pangea.layer.tile.internal.ProductSettings;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.RequestGenerator;

import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A builder for {@link DataFeatureLayer}.
 */
@NotThreadSafe
public class DataFeatureLayerBuilder extends AbstractFeatureLayerBuilder<DataFeatureLayerBuilder> {
    /**
     * Always the identity filterer, so valid times are passed through unchanged.
     */
    private final ValidTimesFilterer validTimeFilterer;

    private FeatureDataProvider dataProvider;

    private ProductIdentifier productIdentifier;
    @Nullable
    private Long refreshRate;
    @Nullable
    private Long validBackwards;
    @Nullable
    private Long validForwards;
    /**
     * Default calculator. build() wraps it whenever a zoom limit was set.
     */
    private TileDownloadCalculator tileDownloadCalculator = new ZeroTileDownloadCalculator();
    /**
     * The calculator as set, without the zoom limits build() puts around it.
     */
    private TileDownloadCalculator unlimitedTileDownloadCalculator = tileDownloadCalculator;
    private int minimumZoom;
    /**
     * Integer.MAX_VALUE means there is no upper zoom limit. Together with a minimum of 0, no zoom
     * wrapper is added.
     */
    private int maximumZoom = Integer.MAX_VALUE;
    private LatLngBounds layerBounds = LatLngBounds.WORLD;

    /*
     * Members injected via package-private setters.
     * Used as test seams to initialize the appropriate objects subclasses need.
     */
    private ProductInfoRefresher productInfoRefresher;
    private ProductTypeGroup primaryProductTypeGroup;
    private Handler handler;
    @Nullable
    private FeatureLoadingBucket loadingBucket;

    public DataFeatureLayerBuilder(PangeaConfig pangeaConfig) {
        super(pangeaConfig);
        // Nothing is validated here. The required fields are checked in validateBuildState.
        this.validTimeFilterer = IdentityValidTimeFilterer.getInstance();

    }

    /**
     * Mandatory method required by {@link DataFeatureLayer}
     * @param dataProvider
     */
    public DataFeatureLayerBuilder setDataProvider(FeatureDataProvider dataProvider) {
        this.dataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider cannot be null.");
        return this;
    }

    /**
     * Rate at which this Layer should refresh itself
     * @param refreshRate
     */
    public DataFeatureLayerBuilder setRefreshRate(@Nullable Long refreshRate) {
        this.refreshRate = refreshRate;
        return this;
    }

    /**
     * Mandatory method required by {@link DataFeatureLayer}
     * @param productIdentifier
     */
    public DataFeatureLayerBuilder setProductIdentifier(ProductIdentifier productIdentifier) {
        this.productIdentifier = Preconditions.checkNotNull(productIdentifier, "productIdentifier cannot be null.");
        return this;
    }

    /**
     * Used to animate this Layer.
     */
    public DataFeatureLayerBuilder setValidBackwards(@Nullable Long validBackwards) {
        this.validBackwards = validBackwards;
        return this;
    }

    /**
     * Used to animate this Layer.
     */
    public DataFeatureLayerBuilder setValidForwards(@Nullable Long validForwards) {
        this.validForwards = validForwards;
        return this;
    }
    /**
     * Default {@link LatLngBounds#WORLD}
     *
     * The bounding box the features of this layer reside in. Should be the same value used to generate
     * the features of this layer. If not set, defaults to {@link LatLngBounds#WORLD}.
     *
     * @param layerBounds The bounding box.
     */
    public DataFeatureLayerBuilder setLayerBounds(LatLngBounds layerBounds) {
        this.layerBounds = Preconditions.checkNotNull(layerBounds, "layerBounds cannot be null");
        return this;
    }

    @SuppressWarnings("unused")
    protected DataFeatureLayerBuilder setTileDownloadCalculator(TileDownloadCalculator calculator) {
        this.tileDownloadCalculator = Preconditions.checkNotNull(calculator);
        this.unlimitedTileDownloadCalculator = calculator;
        return this;
    }

    @SuppressWarnings("unused")
    protected DataFeatureLayerBuilder setPrimaryProductTypeGroup(ProductTypeGroup primaryProductTypeGroup) {
        this.primaryProductTypeGroup = primaryProductTypeGroup;
        return this;
    }

    @SuppressWarnings("unused")
    DataFeatureLayerBuilder setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    @SuppressWarnings("unused")
    DataFeatureLayerBuilder setProductInfoRefresher(ProductInfoRefresher productInfoRefresher) {
        this.productInfoRefresher = productInfoRefresher;
        return this;
    }

    @SuppressWarnings("unused")
    DataFeatureLayerBuilder setLoadingBucket(FeatureLoadingBucket loadingBucket) {
        this.loadingBucket = loadingBucket;
        return this;
    }

    /**
     * The minimum zoom level at which this layer will be visible.
     * @param minimumZoom The minimum zoom as an integer value.
     */
    public DataFeatureLayerBuilder setMinimumZoom(int minimumZoom) {
        this.minimumZoom = minimumZoom;
        return this;
    }

    /**
     * The maximum zoom level at which this layer will be visible.
     * @param maximumZoom The maximum zoom as an integer value.
     */
    public DataFeatureLayerBuilder setMaximumZoom(int maximumZoom) {
        this.maximumZoom = maximumZoom;
        return this;
    }

    @CheckForNull
    Long getValidBackwards() {
        return validBackwards;
    }

    @CheckForNull
    Long getValidForwards() {
        return validForwards;
    }

    ProductInfoRefresher getProductInfoRefresher() {
        return productInfoRefresher;
    }

    Handler getHandler() {
        return handler;
    }

    @CheckForNull
    public TileDownloadCalculator getTileDownloadCalculator() {
        return tileDownloadCalculator;
    }

    @CheckForNull
    FeatureLoadingBucket getLoadingBucket() {
        return loadingBucket;
    }

    @CheckForNull
    Long getRefreshRate() {
        return refreshRate;
    }

    protected ProductTypeGroup getPrimaryProductTypeGroup() {
        return primaryProductTypeGroup;
    }

    protected ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    protected FeatureDataProvider getDataProvider() {
        return dataProvider;
    }
    int getMinimumZoom() {
        return minimumZoom;
    }

    int getMaximumZoom() {
        return maximumZoom;
    }

    protected LatLngBounds getLayerBounds() {
        return layerBounds;
    }

    @Override
    protected void validateBuildState() {
        super.validateBuildState();
        Preconditions.checkState(dataProvider != null,
                "Cannot build a DataFeatureLayer without a data provider.");
        Preconditions.checkState(productIdentifier != null,
                "Cannot build a DataFeatureLayer without a product identifier.");
        // Equal minimum and maximum are allowed, which limits the layer to a single zoom level.
        Preconditions.checkState(minimumZoom <= maximumZoom,
                "Cannot build a DataFeatureLayer. Minimum zoom should not be greater than maximum zoom");
    }

    /**
     * Runs after validation, so productIdentifier is non-null when the default type group is
     * built. Injected test seams are kept, and only missing members are created.
     */
    @Override
    protected void createDefaultValues() {
        super.createDefaultValues();
        if (getLayerId() == null) {
            setLayerId("DataFeature-" + UUID.randomUUID());
        }

        if (handler == null) {
            // Created on the building thread, so callbacks run on that thread's looper.
            handler = new Handler();
        }

        if (productInfoRefresher == null) {
            // A null refresh rate is passed straight through to the refresher.
            productInfoRefresher = new ProductInfoRefresher(handler, refreshRate);
        }

        if (primaryProductTypeGroup == null) {
            ProductSettings productSettings = new ProductSettings(productIdentifier,
                                                                  validTimeFilterer,
                                                                  validBackwards,
                                                                  validForwards,
                                                                  false);
            // The last argument false in the settings and the null secondary argument to the group
            // are fixed for this layer type.
            primaryProductTypeGroup = new ProductTypeGroup(productSettings, null,
                                                           createRequestGenerator());
        }

        if (loadingBucket == null) {
            // The validator and the product settings receive the same valid backwards and forwards
            // window.
            loadingBucket = createLoadingBucket(new FeatureValidator(validBackwards, validForwards),
                                                new FeaturePool());
        }
    }

    /**
     * Subclasses can override this to supply another request generator. The default is used only
     * when no type group was injected.
     */
    protected RequestGenerator createRequestGenerator() {
        return new SystemTimeOverrideRequestGenerator(new FeatureRequestGenerator());
    }

    /**
     * Subclasses can override this to change the loading bucket. It is called only when none was
     * injected.
     */
    protected FeatureLoadingBucket createLoadingBucket(FeatureValidator validator, FeaturePool pool) {
        return new NonTiledFeatureLoadingBucket(validator, pool);
    }

    /**
     * Builds the layer
     */
    public DataFeatureLayer build() {
        validateBuildState();
        createDefaultValues();
        reInitTileDownloadCalculator();
        return new DataFeatureLayer(this);
    }

    void reInitTileDownloadCalculator() {
        // For example, minimumZoom 3 with the default maximum wraps the calculator, while 0 with
        // Integer.MAX_VALUE leaves it as is. Each call to build wraps the calculator as set, with
        // the zoom limits of that build.
        tileDownloadCalculator = unlimitedTileDownloadCalculator;
        if (minimumZoom > 0 || maximumZoom < Integer.MAX_VALUE) {
            tileDownloadCalculator = new ZoomCheckedTileDownloadCalculatorWrapper(tileDownloadCalculator, minimumZoom, maximumZoom);
        }
    }

    @Override
    protected DataFeatureLayerBuilder getThis() {
        return this;
    }

}
