/*
 * Shows map features fetched from a feature data provider, kept in step with time, camera and
 * product info. Product info updates from the refresher go to updateProductInfo, which updates the
 * primary product group and, for this layer's own product, asks for new data. Camera changes store
 * screen bounds and a level of detail in the loading bucket. Requests then go through the download
 * manager, and the package-private tile callbacks report each tile's result. Once the manager
 * accepts a result, addFeatures diffs the bucket's current features against those this layer added
 * before and applies the change in one update. The destroyed flag stops late callbacks from
 * touching the layer.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.animation.TimeProvider;
import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.FeatureDataProvider;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.dal.RequestSupport;
import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileDownloadUnit;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileRequestBuilder;
import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.LayerCameraChangedEvent;
import com.weather.pangea.event.LayerFailureEvent;
import com.weather.pangea.event.LayerProductInfoChangedEvent;
import com.weather.pangea.event.LayerTimeChangeEvent;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.FailureType;
import com.weather.pangea.layer.Layer;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.ProductInfoUpdatable;
import com.weather.pangea.layer.internal.ProductInfoRefreshTask;
import com.weather.pangea.layer.internal.ProductInfoRefresher;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Not thread safe: state such as screenBounds, productInfo and dataProvidedFeatureSet is read and
 * written with no locking, so all calls must come from one thread.
 */
@NotThreadSafe
public class DataFeatureLayer extends FeatureLayer implements ProductInfoUpdatable, RequestSupport {

    private final FeatureDataProvider dataProvider;
    private final ProductInfoRefresher productInfoRefresher;
    private final TileDownloadCalculator tileDownloadCalculator;
    private final ProductIdentifier productIdentifier;
    private final LatLngBounds layerBounds;
    private final DataFeatureDownloadManager downloadManager;

    protected final ProductTypeGroup primaryProductGroup;
    private final FeatureLoadingBucket loadingBucket;
    protected final DataFeatureTimesCalculator dataFeatureTimesCalculator;
    /**
     * Only the features that addFeatures put in, so the diff removes those and leaves features
     * added through FeatureLayer's public methods in place.
     */
    private final Collection<Feature> dataProvidedFeatureSet;
    private final FeatureTileReceiver receiver;
    private final TimeProvider timeProvider = new TimeProvider();
    /**
     * Starts empty so createRequest can build a RequestInfo before the first product info arrives.
     */
    private Map<ProductIdentifier, ProductInfo> productInfoMap = Collections.emptyMap();

    /**
     * Null until the first camera change; requestData builds no tile request while it is null.
     */
    @Nullable
    private ScreenBounds screenBounds;
    /**
     * Set only when info for this layer's own product key arrives; getFeatureDetails fails until
     * then.
     */
    @Nullable
    private ProductInfo productInfo;

    /**
     * Set once by destroy and never cleared. Tile and product info callbacks check it so late
     * downloads cannot add features to a destroyed layer or request more.
     */
    private boolean destroyed;

    DataFeatureLayer(DataFeatureLayerBuilder builder) {
        super(builder);
        this.dataProvider = builder.getDataProvider();
        this.productInfoRefresher = builder.getProductInfoRefresher();
        this.tileDownloadCalculator = builder.getTileDownloadCalculator();
        this.productIdentifier = builder.getProductIdentifier();
        this.primaryProductGroup = builder.getPrimaryProductTypeGroup();
        // Checked here so a missing bucket fails at construction rather than on the first camera
        // change or update.
        this.loadingBucket = Preconditions.checkNotNull(builder.getLoadingBucket(),
                                                        "cannot have a null loading bucket");
        this.layerBounds = builder.getLayerBounds();
        this.dataProvidedFeatureSet = new HashSet<>();
        this.receiver = new FeatureTileReceiver(this, featureComputer, builder.getHandler());
        this.productInfoRefresher.setRefreshTask(new ProductInfoRefreshTask(this,
                                                                            eventBus,
                                                                            builder.getHandler(),
                                                                            builder.getDataProvider(),
                                                                            this,
                                                                            productInfoRefresher));
        this.downloadManager = new DataFeatureDownloadManager(loadingBucket, builder.getDataProvider(),
                                                              eventBus, builder.getHandler());
        this.dataFeatureTimesCalculator = new DataFeatureTimesCalculator(primaryProductGroup);
    }

    @Override
    public void resume() {
        // Resume and pause drive only the product info refresher; tile downloads already asked for
        // are not touched.
        productInfoRefresher.resume();
    }

    @Override
    public void pause() {
        productInfoRefresher.pause();
    }

    @Override
    public void destroy() {
        // The superclass clears the displayed features first, then the flag makes later tile and
        // product info callbacks return early.
        super.destroy();
        destroyed = true;
        productInfoRefresher.pause();
    }

    @Override
    public void updateProductInfo(Map<ProductIdentifier, ProductInfo> newProductInfoMap) {
        // A refresh under way when the layer was destroyed may still answer.
        if (destroyed) {
            return;
        }
        // Copied so later changes to the caller's map do not alter what createRequest passes on.
        productInfoMap = new HashMap<>(newProductInfoMap);
        for (Map.Entry<ProductIdentifier, ProductInfo> entry : newProductInfoMap.entrySet()) {
            ProductInfo productInfo = entry.getValue();
            productInfoRefresher.addProductInfo(productInfo);
            ProductKey productKey = entry.getKey().getProductKey();
            primaryProductGroup.updateProductInfo(productKey, productInfo);
            // Other products only update the refresher and the group; just this layer's own key
            // changes bounds, requests data and posts the event, which carries the whole map.
            if(productKey.equals(productIdentifier.getProductKey())) {
                //TODO: mark feature layer as done loading when no products in this layer want animation
                if (screenBounds != null) {
                    // Recomputed after the group holds the new info, so the bucket's level of
                    // detail matches it before requestNewDataIfStale asks for tiles.
                    int lod = primaryProductGroup.getTargetLevelOfDetail(tileDownloadCalculator, screenBounds);
                    loadingBucket.setScreenBounds(screenBounds, lod);
                }
                requestNewDataIfStale();
                //hack to force a trim whenever the product info is updated
                loadingBucket.trimCache();
                setProductInfo(productInfo);
                eventBus.post(new LayerProductInfoChangedEvent(this, newProductInfoMap));
            }
        }
    }

    private void setProductInfo(ProductInfo productInfo) {
        Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
        this.productInfo = productInfo;
    }

    @Override
    public Collection<ProductIdentifier> getProducts() {
        // The layer serves exactly one product, the one given to the builder.
        return Collections.unmodifiableCollection(Collections.singleton(productIdentifier));
    }

    /**
     * Re-evaluates the download items and the request used to fetch them to ensure the set of
     * currently displayed features on screen is correct. This should be called any time the
     * screen changes (zoom, pan, etc.) to update the tiles necessary to render the current
     * feature set.
     */
    protected void requestNewDataIfStale() {
        // The wall clock is mapped to the animation time, which picks the request times the bucket
        // should hold.
        long currentSystemTimeMillis = timeProvider.getCurrentTimeMillis();
        long currentTime = dataFeatureTimesCalculator.getCurrentTimeFromAnimatingTime(currentSystemTimeMillis);
        Collection<RequestTime>  requestTimes = dataFeatureTimesCalculator.generateRequestTimesFromTime(currentTime);
        loadingBucket.setCurrentRequest(currentTime, requestTimes);
        // Features the bucket already holds for the new time are shown at once, before any
        // download finishes.
        addFeatures();

        List<TileDownloadUnit> allTilesToDownload = dataFeatureTimesCalculator.getDownloadUnitsForTime(
                currentTime,
                0
        );
        requestData(allTilesToDownload);
        // Posted even when nothing was requested, so listeners always learn the time the bucket
        // now uses.
        eventBus.post(new LayerTimeChangeEvent(this, currentTime));
    }

    protected void requestData(Collection<TileDownloadUnit> downloadUnits) {
        // Without screen bounds, or with nothing to download, no request is built, but the loading
        // state is still updated below.
        if (screenBounds != null && !downloadUnits.isEmpty()) {
            int lod = primaryProductGroup.getTargetLevelOfDetail(tileDownloadCalculator, screenBounds);
            TileRequest tileRequest = new TileRequestBuilder(getId(), screenBounds)
                    .addAllTilesToDownload(downloadUnits)
                    .setTargetLevelOfDetail(lod)
                    .setLayerBounds(layerBounds)
                    .build();
            downloadManager.requestData(tileRequest, receiver, tileDownloadCalculator);
        }
        downloadManager.updateLayerLoadingState(this);
    }

    public <UserDataT> void getFeatureDetails(Feature feature,
                                              FetchCallback<Map<String, Object>, ? super UserDataT> fetchCallback,
                                              UserDataT userData) {
        Preconditions.checkState(productInfo != null, "Needed product info not downloaded yet.");
        downloadManager.getFeatureDetails(feature, productInfo, fetchCallback, userData);
    }

    void onMapTileDataLoaded(Iterable<Feature> data, RequestTime time, Tile key) {
        if (destroyed) {
            return; 
        }
        // The download manager decides whether this result counts for the current request; only
        // then are bucket features merged in.
        if (downloadManager.isLoadedWithSuccess(data, time, key)) {
            updateFeaturesAndLoadingStateForLayer(this);
        }
    }

    void onMapTileDataEmpty(RequestTime time, Tile key) {
        if (destroyed) {
            return;
        }
        if (downloadManager.isLoadedWithNoData(time, key)) {
            updateFeaturesAndLoadingStateForLayer(this);
        }
    }

    void onMapTileDataError(RequestTime time, Tile key) {
        if (destroyed) {
            return;
        }
        if (downloadManager.isLoadedWithError(time, key)) {
            // A failure event is posted for each accepted tile error, but features are merged only
            // once every tile has finished.
            eventBus.post(new LayerFailureEvent(this, FailureType.TILE_RETRIEVAL));
            if (downloadManager.isLoadingComplete()) {
                updateFeaturesAndLoadingStateForLayer(this);
            }
        }
    }

    void onMapTileDataUnavailable(RequestTime time, Tile key) {
        if (destroyed) {
            return;
        }
        // Unlike an error, an unavailable tile posts no failure event.
        if (downloadManager.isLoadedWithError(time, key) && downloadManager.isLoadingComplete()) {
            updateFeaturesAndLoadingStateForLayer(this);
        }
    }

    private void updateFeaturesAndLoadingStateForLayer(Layer layer) {
        addFeatures();
        downloadManager.updateLayerLoadingState(layer);
    }

    protected void addFeatures() {
        // Example: displayed {A, B}, bucket after dedup {B, C}. Then toAdd is {C} and toRemove is
        // {A}. The tracked set becomes {B, C}, and one addRemoveFeatures call renders once.
        Collection<Feature> newFeatureSet = FeatureTimeDedupper.dedup(loadingBucket.getCurrentFeatures(),
                                                                      loadingBucket.getCurrentTime());
        Collection<Feature> toAdd = new HashSet<>(newFeatureSet);
        toAdd.removeAll(dataProvidedFeatureSet);

        Collection<Feature> toRemove = new HashSet<>(dataProvidedFeatureSet);
        toRemove.removeAll(newFeatureSet);

        dataProvidedFeatureSet.removeAll(toRemove);
        dataProvidedFeatureSet.addAll(toAdd);

        addRemoveFeatures(toAdd, toRemove);
    }

    @Override
    public LayerLoadingState getLoadingState() {
        // Loading state comes only from the download manager; the bucket is not asked.
        return downloadManager.getLoadingState();
    }

    @Override
    public void onCameraChange(CameraChangedEvent event) {
        screenBounds = event.getScreenBounds();
        int lod = primaryProductGroup.getTargetLevelOfDetail(tileDownloadCalculator, screenBounds);
        // The bucket reports whether the new bounds or level changed what it covers. Loading
        // completeness is read before any new request can change it.
        boolean screenChanged = loadingBucket.setScreenBounds(screenBounds, lod);
        boolean isComplete = downloadManager.isLoadingComplete();
        updateScreenBounds(screenBounds);
        // While loading is incomplete the full request path runs again; once complete, a changed
        // screen only needs the cached features merged in and the state refreshed.
        if (!isComplete) {
            requestNewDataIfStale();
        } else if (screenChanged) {
            addFeatures();
            downloadManager.updateLayerLoadingState(this);
        }
        eventBus.post(new LayerCameraChangedEvent(this, event.getScreenBounds()));
    }

    @Override
    public void refresh() {
        super.refresh();
        productInfoRefresher.refresh();
    }

    @Override
    public void trimCacheWithPolicy(CleanupPolicy policy) {
        loadingBucket.trimCacheWithPolicy(policy);
    }

    @Override
    public void retryFailed() {
        // Uses the bucket's stored time rather than the clock, so the retry targets the same
        // request that failed.
        long time = loadingBucket.getCurrentTime();
        List<TileDownloadUnit> allTilesToDownload = dataFeatureTimesCalculator.getDownloadUnitsForTime(
                time, 0
        );
        // The bucket is told to retry its cached tiles before the same download units are asked
        // for again.
        loadingBucket.retryCachedTiles();
        requestData(allTilesToDownload);
    }

    @CheckForNull
    @Override
    public Long getCurrentTime() {
        return loadingBucket.getCurrentTime();
    }

    @CheckForNull
    @Override
    public RequestInfo createRequest(ScreenBounds screenBounds, long time) {
        // Builds a request for any bounds and time without changing layer state, returning null
        // when nothing is to be downloaded or the level of detail is -1.
        int lod = primaryProductGroup.getTargetLevelOfDetail(tileDownloadCalculator, screenBounds);
        List<TileDownloadUnit> allTilesToDownload = dataFeatureTimesCalculator.getDownloadUnitsForTime(
                time, 0
        );
        if (!allTilesToDownload.isEmpty() && lod != -1) {
            TileRequest tileRequest = new TileRequestBuilder(getId(), screenBounds)
                    .setTargetLevelOfDetail(lod)
                    .addAllTilesToDownload(allTilesToDownload)
                    .build();
            return new RequestInfo(tileRequest, productInfoMap, tileDownloadCalculator);
        } else {
            return null;
        }
    }

    @Override
    public DataProvider<?> getDataProvider() {
        return dataProvider;
    }

}
