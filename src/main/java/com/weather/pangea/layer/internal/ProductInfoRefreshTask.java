/*
 * Asks the data provider to refresh product info for the layer's current products and sends the
 * outcome back to the caller. On success the returned map goes to the updatable on the UI handler.
 * On failure the task logs a warning and posts a product-info failure event on the event bus. It
 * then marks the refresher as failed on the UI handler. Each run starts a new request through the
 * one shared callback.
 */
package com.weather.pangea.layer.internal;

import android.os.Handler;
import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.event.LayerFailureEvent;
import com.weather.pangea.internal.LogUtil;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.FailureType;
import com.weather.pangea.layer.Layer;
import com.weather.pangea.layer.ProductInfoUpdatable;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * A {@link Runnable} that refreshes the product info of a {@link Layer}, delivering the results
 * on the UI handler. This class is thread-safe.
 */
@ThreadSafe
@SuppressWarnings("WeakerAccess")
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProductInfoRefreshTask implements Runnable {
    /**
     * Log tag used for the failure warning.
     */
    private static final String TAG = "ProductInfoRefreshTask";

    private final Layer layer;
    private final Handler uiHandler;
    private final DataProvider<?> dataProvider;
    private final ProductInfoUpdatable productInfoUpdatable;
    private final ProductInfoRefresher infoRefresher;
    private final EventBus eventBus;
    /**
     * Created once per task and reused by every run, so overlapping runs report through the same
     * callback. The String user data is never read.
     */
    private final FetchCallback<Map<ProductIdentifier, ProductInfo>, String> callback =
        new FetchCallback<Map<ProductIdentifier, ProductInfo>, String>() {
            @Override
            public void onError(final Throwable throwable, final String userData) {
                LogUtil.w(TAG, "Unable to retrieve product info");
                // Posted straight from the thread that delivers the error, not through the UI
                // handler, unlike the refresher update below.
                eventBus.post(new LayerFailureEvent(layer, FailureType.PRODUCT_INFO_RETRIEVAL));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI handler so the refresher's failure mark is set on the
                        // same thread as successful updates.
                        infoRefresher.markRefreshFailed();
                    }
                });
            }

            @Override
            public void onCompletion(final Map<ProductIdentifier, ProductInfo> result,
                final String userData) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hands the whole result map to the updatable on the UI thread, in the
                        // order the results are posted.
                        productInfoUpdatable.updateProductInfo(result);
                    }
                });
            }
        };

    /**
     * All six arguments are null-checked here, so a missing dependency fails at construction
     * rather than when a fetch completes.
     */
    public ProductInfoRefreshTask(final Layer layer, final EventBus eventBus, final Handler uiHandler,
        final DataProvider<?> dataProvider, final ProductInfoUpdatable updatable,
        final ProductInfoRefresher infoRefresher) {
        this.layer = Preconditions.checkNotNull(layer, "layer cannot be null");
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
        this.uiHandler = Preconditions.checkNotNull(uiHandler, "uiHandler cannot be null");
        this.dataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider cannot be null");
        this.productInfoUpdatable = Preconditions.checkNotNull(updatable, "productInfoUpdatable cannot be null.");
        this.infoRefresher = Preconditions.checkNotNull(infoRefresher, "infoRefresher cannot be null.");
    }

    @Override
    public void run() {
        // Reads the layer's products at the time run is called, not at construction. The empty
        // user-data string is ignored by the callback.
        dataProvider.refreshProductInfo(layer.getProducts(), callback, "");
    }
}
