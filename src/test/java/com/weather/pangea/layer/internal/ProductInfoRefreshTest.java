/*
 * Runs ProductInfoRefresher and ProductInfoRefreshTask on the Robolectric main looper against a
 * provider that answers at once. The test counts fetches, records updates and records the failure
 * types of LayerFailureEvent. It checks four things: resuming fetches right away, the next fetch
 * comes one period later, a failed fetch posts a failure and is retried after RETRY_DELAY_MS, and
 * pausing stops any further fetch. The test class and its provider share the counters and the
 * failNext flag.
 */
package com.weather.pangea.layer.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileRequestFilterer;
import com.weather.pangea.event.LayerFailureEvent;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.layer.AbstractLayer;
import com.weather.pangea.layer.FailureType;
import com.weather.pangea.layer.ProductInfoUpdatable;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.Renderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductInfoRefreshTest {

    /**
     * Each successful fetch adds one map through the ProductInfoUpdatable; failures add nothing
     * here.
     */
    private final List<Map<ProductIdentifier, ProductInfo>> updates = new ArrayList<>();
    private final List<FailureType> failures = new ArrayList<>();
    /**
     * A one-shot switch: the provider clears it on the fetch it fails, so only one fetch errors.
     */
    private boolean failNext;
    private int fetches;

    /**
     * Receives failures because the test registers this instance on the bus it hands to the task.
     */
    @Subscribe
    public void onFailure(LayerFailureEvent event) {
        failures.add(event.getFailureType());
    }

    @Test
    public void refreshRunsEveryPeriodAndRetriesAfterAFailure() {
        EventBus eventBus = new EventBus();
        eventBus.register(this);
        Handler handler = new Handler(Looper.getMainLooper());
        // 60_000 ms is the refresh period that the minute-long idle below covers.
        ProductInfoRefresher refresher = new ProductInfoRefresher(handler, 60_000L);
        // The refresher and the task are wired both ways: the refresher runs the task, and the
        // task is given the refresher.
        refresher.setRefreshTask(new ProductInfoRefreshTask(new TestLayer(), eventBus, handler, new TestProvider(),
            new ProductInfoUpdatable() {
                @Override
                public void updateProductInfo(Map<ProductIdentifier, ProductInfo> productInfoMap) {
                    updates.add(productInfoMap);
                }
            }, refresher));

        refresher.resume();
        // idle() runs only what is due now, so this fetch comes from resume itself, not from the
        // period.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fetches);
        assertEquals(1, updates.size());

        failNext = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(2, fetches);
        // The failed fetch gives no update, so updates still holds one map.
        assertEquals(Collections.singletonList(FailureType.PRODUCT_INFO_RETRIEVAL), failures);

        // the retry comes well before the next period
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ProductInfoRefresher.RETRY_DELAY_MS / 1000));
        // The retry succeeds and delivers the second update.
        assertEquals(3, fetches);
        assertEquals(2, updates.size());

        refresher.pause();
        // Five minutes would span five periods, yet the fetch count stays at three after pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(3, fetches);
    }

    /**
     * Answers synchronously on the calling thread: an error when failNext is set, otherwise an
     * empty map.
     */
    private final class TestProvider implements DataProvider<Object> {
        @Override
        public <UserDataT> void refreshProductInfo(Collection<ProductIdentifier> products,
                                                   FetchCallback<Map<ProductIdentifier, ProductInfo>, ? super UserDataT> callback,
                                                   UserDataT userData) {
            fetches++;
            if (failNext) {
                failNext = false;
                callback.onError(new Exception("no answer"), userData);
            } else {
                callback.onCompletion(Collections.<ProductIdentifier, ProductInfo>emptyMap(), userData);
            }
        }

        @Override
        public <UserDataT> void downloadTiles(TileRequest request, TileReceiver<Object, ? super UserDataT> receiver,
                                              TileRequestFilterer<? super UserDataT> filterer,
                                              TileDownloadCalculator calculator, UserDataT userData) {
            // Tile downloads are never requested by the refresh path in this test.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A minimal layer whose renderer does nothing; it exists only to fill the task's layer
     * argument.
     */
    private static final class TestLayer extends AbstractLayer<Renderer> {
        TestLayer() {
            super("layer", new Renderer() {
                @Override
                public void initialize(PangeaConfig pangeaConfig) {
                }

                @Override
                public void destroy() {
                }

                @Override
                public void update(LatLngBounds bounds, int levelOfDetail) {
                }

                @Override
                public void onZoomBegin() {
                }

                @Override
                public void onZoomEnd() {
                }
            });
        }
    }
}
