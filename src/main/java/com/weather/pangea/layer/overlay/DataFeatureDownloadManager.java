package com.weather.pangea.layer.overlay;

import android.os.Handler;

import com.weather.pangea.dal.FeatureDataProvider;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.Layer;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.internal.FeatureDetailsCallback;
import com.weather.pangea.layer.internal.LayerLoadingStateHolder;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * Carries out a data feature layer's downloads: tile requests through the data provider (skipping the
 * tiles its loading bucket no longer needs), the results into the bucket, the layer's loading state
 * (with Loading and Loaded events) and feature details. Called on the layer's handler thread.
 */
@NotThreadSafe
class DataFeatureDownloadManager {
    private final FeatureLoadingBucket loadingBucket;
    private final FeatureDataProvider dataProvider;
    private final EventBus eventBus;
    private final Handler handler;
    private final LoadingBucketTileRequestFilterer<String> filterer;
    @Nullable private LayerLoadingStateHolder loadingStateHolder;

    DataFeatureDownloadManager(FeatureLoadingBucket loadingBucket, FeatureDataProvider dataProvider, EventBus eventBus,
                               Handler handler) {
        this.loadingBucket = Preconditions.checkNotNull(loadingBucket, "loadingBucket cannot be null");
        this.dataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider cannot be null");
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
        this.handler = Preconditions.checkNotNull(handler, "handler cannot be null");
        // The filterer reads the same bucket, so downloads skip the tiles the bucket no longer
        // needs.
        filterer = new LoadingBucketTileRequestFilterer<>(loadingBucket);
    }

    void requestData(TileRequest request, TileReceiver<Collection<Feature>, String> receiver,
                     TileDownloadCalculator calculator) {
        dataProvider.downloadTiles(request, receiver, filterer, calculator, "");
    }

    /**
     * Sets the layer's loading state for the bucket's current time: loaded once the bucket is.
     */
    void updateLayerLoadingState(Layer layer) {
        // Made on first use, when the layer is known; until then getLoadingState reports LOADED.
        if (loadingStateHolder == null) {
            loadingStateHolder = new LayerLoadingStateHolder(layer, eventBus);
        }
        // The state goes with the bucket's current time and reads LOADED only once the bucket says
        // it is loaded.
        loadingStateHolder.setLoadTime(loadingBucket.getCurrentTime(),
            loadingBucket.isLoaded() ? LayerLoadingState.LOADED : LayerLoadingState.LOADING);
    }

    LayerLoadingState getLoadingState() {
        // Before the first update nothing has been asked for, so the layer counts as loaded.
        return loadingStateHolder == null ? LayerLoadingState.LOADED : loadingStateHolder.getCurrentState();
    }

    /**
     * Fetches the feature's details; they are added to the feature and handed to the callback on the
     * handler's thread.
     */
    <UserDataT> void getFeatureDetails(Feature feature, ProductInfo productInfo,
                                       FetchCallback<Map<String, Object>, ? super UserDataT> callback,
                                       UserDataT userData) {
        // The wrapper gets the feature so the details can be added to it, and the handler so the
        // callback runs on its thread.
        dataProvider.getFeatureDetails(feature, productInfo, new FeatureDetailsCallback<UserDataT>(handler, callback, feature),
            userData);
    }

    /**
     * @return true when the bucket still wants the tile's features
     */
    boolean isLoadedWithSuccess(Iterable<Feature> features, RequestTime time, Tile tile) {
        // Passes on the bucket's answer: false when it no longer wanted this tile for this time.
        return loadingBucket.onComplete(features, time, tile);
    }

    boolean isLoadedWithNoData(RequestTime time, Tile tile) {
        // Same answer as isLoadedWithSuccess, for a tile that came back without data.
        return loadingBucket.onNoData(time, tile);
    }

    boolean isLoadedWithError(RequestTime time, Tile tile) {
        // Same answer as isLoadedWithSuccess, for a tile whose download failed.
        return loadingBucket.onError(time, tile);
    }

    boolean isLoadingComplete() {
        return loadingBucket.isLoaded();
    }
}
