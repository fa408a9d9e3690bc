package com.weather.pangea.layer.tile;

import android.os.Handler;
import android.os.Looper;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.animation.FrameData;
import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.event.AnimationStoppedEvent;
import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.FrameChangingEvent;
import com.weather.pangea.event.LayerProductInfoChangedEvent;
import com.weather.pangea.event.TimeChangedEvent;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.AbstractLayer;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.ProductInfoUpdatable;
import com.weather.pangea.layer.internal.LayerLoadingStateHolder;
import com.weather.pangea.layer.internal.ProductInfoRefreshTask;
import com.weather.pangea.layer.internal.ProductInfoRefresher;
import com.weather.pangea.layer.tile.internal.ProductTime;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.GraphicsLayerRenderer;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A layer of tiled product data: its {@link TileManager} holds the tiles and the loading state,
 * its requesters download the tiles of the time shown and the next frame through the
 * {@link DataProvider}, and a {@link ProductInfoRefresher} keeps the product info current while the
 * layer is resumed. It follows the map's events: the camera gives the screen bounds, a time change
 * the time shown and loaded, a changing frame the time to load and the next frame to fetch ahead.
 * Its renderer is initialized with the map's {@link PangeaConfig} when the layer is made. Called on
 * the main thread; tile data arrives on the data provider's threads.
 *
 * @param <R> the type of the renderer
 */
@NotThreadSafe
public abstract class AbstractTileLayer<R extends TileRenderer> extends AbstractLayer<R>
    implements ProductInfoUpdatable {
    protected final EventBus eventBus;
    protected final TileManager tileManager;
    protected final ProductTypeGroup primaryGroup;
    protected final TileManagerReceiver<String> receiver;
    private final DataProvider<NativeBuffer> dataProvider;
    private final Map<Integer, ProductTypeGroup> groups;
    private final List<ProductIdentifier> products;
    private final ProductInfoRefresher productInfoRefresher;
    private final List<TileRequester> requesters = new ArrayList<>();

    /**
     * The map time shown, -1 until a time is given.
     */
    protected long currentTime = -1;
    /**
     * The map time being loaded: the time shown, or the frame an animation moves to.
     */
    protected long loadingTime = -1;
    /**
     * The frame after the loading one while animating, fetched ahead; else null.
     */
    @Nullable
    protected Long nextTime;
    /**
     * The time from the loading frame to the next one while animating, else 0.
     */
    protected long frameDelay;
    /**
     * Set once by destroy: product info that arrives later is dropped, so it queues no downloads.
     */
    private boolean destroyed;

    protected AbstractTileLayer(String id, R renderer, PangeaConfig pangeaConfig, TileManager tileManager,
                                DataProvider<NativeBuffer> dataProvider, Map<Integer, ProductTypeGroup> groups,
                                int primaryProductType, List<ProductIdentifier> products, @Nullable Long refreshRate) {
        super(id, renderer);
        this.eventBus = pangeaConfig.getEventBus();
        this.tileManager = Preconditions.checkNotNull(tileManager, "tileManager cannot be null");
        this.dataProvider = Preconditions.checkNotNull(dataProvider, "dataProvider cannot be null");
        this.groups = groups;
        // Construction fails when no group has the primary type, so primaryGroup is never null.
        this.primaryGroup = Preconditions.checkNotNull(groups.get(primaryProductType),
            "no product of the primary product type");
        // The list is copied and wrapped, so later changes to the caller's list never reach the
        // layer, and getProducts hands out this read-only view.
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
        // The loading state holder comes first: the tile manager uses it from its first call on.
        tileManager.setLoadingStateHolder(new LayerLoadingStateHolder(this, eventBus));
        receiver = new TileManagerReceiver<>(tileManager);
        receiver.setFailureListener(new DefaultTileFailureListener(eventBus, this));
        // Bound to the main looper, so refresh tasks run on the main thread, where the rest of the
        // layer's state is used.
        final Handler handler = new Handler(Looper.getMainLooper());
        productInfoRefresher = new ProductInfoRefresher(handler, refreshRate);
        productInfoRefresher.setRefreshTask(new ProductInfoRefreshTask(this, eventBus, handler, dataProvider, this,
            productInfoRefresher));
        renderer.initialize(pangeaConfig);
    }

    /**
     * Adds a requester downloading the tiles of a product group (with the groups of the products
     * downloaded with it) for the times of this layer.
     *
     * @param requestId the id of its requests; a new request replaces the queued downloads of the last
     *                  one with the same id
     */
    protected final void addRequester(String requestId, TileDownloadCalculator calculator,
                                      ProductTypeGroup requestedGroup, Collection<ProductTypeGroup> supportGroups,
                                      TileReceiver<NativeBuffer, String> tileReceiver) {
        requesters.add(new FrameBasedTileRequester(requestId, tileManager, dataProvider, calculator, requestedGroup,
            supportGroups, tileReceiver, LatLngBounds.WORLD));
    }

    /**
     * @return the group of the product type, or null if the layer has no product of that type
     */
    @CheckForNull
    protected final ProductTypeGroup getGroup(int productType) {
        return groups.get(productType);
    }

    /**
     * Hands the times to the tile manager and the requesters.
     */
    protected void updateTimes() {
        // The requesters get -1 and a null next time until a time has been given.
        for (TileRequester requester : requesters) {
            requester.updateCurrentTime(loadingTime, nextTime);
        }
    }

    /**
     * @return the times the layer can show (those of its primary products), sorted
     */
    public List<Long> getTimes() {
        final List<Long> times = new ArrayList<>();
        for (ProductTime productTime : primaryGroup.getAllTimes()) {
            times.add(productTime.getTime());
        }
        return times;
    }

    /**
     * @return the renderer, whose graphics the map draws
     */
    public R getRenderer() {
        return renderer;
    }

    /**
     * Sticky, so the last camera event is delivered on register and a layer added later still gets
     * the screen bounds at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onCameraChanged(CameraChangedEvent event) {
        final ScreenBounds screenBounds = event.getScreenBounds();
        renderer.update(screenBounds.getBounds(), screenBounds.getZoom());
        tileManager.updateScreenBounds(screenBounds);
        for (TileRequester requester : requesters) {
            requester.updateScreenBounds(screenBounds);
        }
    }

    /**
     * Sticky for the same reason: a newly registered layer learns the current time right away.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTimeChanged(TimeChangedEvent event) {
        currentTime = event.getTime();
        loadingTime = currentTime;
        updateTimes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFrameChanging(FrameChangingEvent event) {
        loadingTime = event.getNewFrame().getTime();
        final FrameData next = event.getNextFrame();
        nextTime = next == null ? null : next.getTime();
        // Clamped so that a next frame earlier than the loading one gives no negative delay. With
        // loading 1000 and next 400, the delay is 0 rather than -600.
        frameDelay = next == null ? 0 : Math.max(0, next.getTime() - loadingTime);
        updateTimes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnimationStopped(AnimationStoppedEvent event) {
        nextTime = null;
        frameDelay = 0;
        // The fetch-ahead frame is dropped and loading goes back to the time shown.
        loadingTime = currentTime;
        updateTimes();
    }

    /**
     * Takes refreshed product info: the groups, the refresher and the tile manager get the info of
     * this layer's products, the tiles of times no longer offered are dropped, and the tiles of the
     * times shown are requested.
     */
    @Override
    public void updateProductInfo(Map<ProductIdentifier, ProductInfo> productInfoMap) {
        // The refresher can still deliver after destroy, so late info is ignored here.
        if (destroyed) {
            return;
        }
        for (Map.Entry<ProductIdentifier, ProductInfo> entry : productInfoMap.entrySet()) {
            final ProductIdentifier product = entry.getKey();
            final ProductTypeGroup group = groups.get(product.getType());
            // Entries for products this layer does not hold are skipped.
            if (group == null || !products.contains(product)) {
                continue;
            }
            final ProductInfo productInfo = entry.getValue();
            productInfoRefresher.addProductInfo(productInfo);
            group.updateProductInfo(product.getProductKey(), productInfo);
            tileManager.setProductInfo(productInfo, product.getType());
            // The run time comes only from the primary product; the other groups never set it.
            if (group == primaryGroup) {
                tileManager.setRunTime(productInfo.getLatestRunTime(product.getExtraDimensions()));
            }
        }
        // The TreeSet merges times shared by several groups and sorts them. Because it is the
        // union of all groups, a time any group still offers keeps its tiles.
        final Collection<Long> times = new TreeSet<>();
        for (ProductTypeGroup group : groups.values()) {
            for (ProductTime productTime : group.getAllTimes()) {
                times.add(productTime.getTime());
            }
        }
        // This runs after every group has taken its new info, so times that have just been added
        // are kept.
        tileManager.removeTilesNotInTimes(new ArrayList<>(times));
        for (TileRequester requester : requesters) {
            requester.onProductInfoUpdated();
        }
        // Before the first time change there is nothing to load; the requesters get their times
        // once onTimeChanged arrives.
        if (currentTime != -1) {
            updateTimes();
        }
        // This comes after the times are updated, so the staleness check sees the current loading
        // and next times.
        for (TileRequester requester : requesters) {
            requester.requestNewDataIfStale();
        }
        // Posted even when no entry matched this layer's products.
        eventBus.post(new LayerProductInfoChangedEvent(this, productInfoMap));
    }

    @Override
    public Collection<ProductIdentifier> getProducts() {
        return products;
    }

    @Override
    public void register() {
        // Registration goes layer, then tile manager, then requesters; unregister undoes it in
        // reverse.
        eventBus.register(this);
        tileManager.register(eventBus);
        for (TileRequester requester : requesters) {
            requester.register();
        }
    }

    @Override
    public void unregister() {
        for (TileRequester requester : requesters) {
            requester.unregister();
        }
        tileManager.unregister(eventBus);
        eventBus.unregister(this);
    }

    /**
     * Hands the renderer the changes queued since the last map frame.
     */
    @Override
    public void update() {
        renderer.applyBatchUpdates();
    }

    @Override
    public void resume() {
        productInfoRefresher.resume();
    }

    @Override
    public void pause() {
        productInfoRefresher.pause();
    }

    @Override
    public void refresh() {
        productInfoRefresher.refresh();
    }

    /**
     * Frees the tiles and the renderer's graphics.
     */
    @Override
    public void destroy() {
        // Set first, so product info that arrives during teardown is dropped.
        destroyed = true;
        productInfoRefresher.pause();
        tileManager.destroy();
        super.destroy();
        if (renderer instanceof GraphicsLayerRenderer) {
            ((GraphicsLayerRenderer) renderer).destroyGraphics();
        }
    }

    @Override
    public LayerLoadingState getLoadingState() {
        return tileManager.getCurrentLoadingState();
    }

    @Override
    public void trimCacheWithPolicy(CleanupPolicy policy) {
        tileManager.trimCacheWithPolicy(policy);
    }

    /**
     * Counts the failed tiles as loading and downloads them again.
     */
    @Override
    public void retryFailed() {
        // Failed tiles are marked as loading before the requests go out.
        tileManager.updateFailedTiles();
        for (TileRequester requester : requesters) {
            requester.requestNewData();
        }
    }

    @CheckForNull
    @Override
    public Long getCurrentTime() {
        // -1 is the unset marker, so it is reported as null.
        return currentTime == -1 ? null : currentTime;
    }

    @Override
    public boolean isAnimating() {
        return true;
    }
}
