/*
 * Runs Robolectric tests on layers and a renderer built by AdditionalPangeaLayers on a Mapbox
 * MapView. Feature layers are checked for overlay order, styling, touch, panning and touch
 * padding. Data-backed feature layers are checked against a local TileServer for time windows,
 * zoom limits and behaviour after destroy, and vector tile layers for their sources and style
 * layers. Setup centres the map at zoom 4 and posts a sticky CameraChangedEvent, so layers
 * registered later see the current view. Because map and layer work is posted to the main looper,
 * the tests idle it after each step.
 */
package com.weather.pangea.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileRequestFilterer;
import com.weather.pangea.dal.tessera.TesseraFeatureDataProvider;
import com.weather.pangea.dal.tessera.TesseraUrlBuilder;
import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.MapTouchEvent;
import com.weather.pangea.event.OverlayTouchedEvent;
import com.weather.pangea.event.TimeChangedEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.overlay.AnimatingFeatureLayer;
import com.weather.pangea.layer.overlay.AnimatingFeatureLayerBuilder;
import com.weather.pangea.layer.overlay.DataFeatureLayer;
import com.weather.pangea.layer.overlay.FeatureLayer;
import com.weather.pangea.map.OverlayTouchSupport;
import com.weather.pangea.mapbox.layer.vector.VectorTileLayer;
import com.weather.pangea.mapbox.renderer.vector.VectorTileRenderer;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.AbstractOverlay;
import com.weather.pangea.model.overlay.Marker;
import com.weather.pangea.model.overlay.Overlay;
import com.weather.pangea.model.overlay.Polyline;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.server.TileServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdditionalPangeaLayersTest {

    private static final LatLng CENTER = new LatLng(35, -95);
    private static final long MINUTE = 60_000L;
    /**
     * A loopback URL template; these tests only check that sources and style layers appear on the
     * map and leave it.
     */
    private static final String TEMPLATE = "http://127.0.0.1/{z}/{x}/{y}.pbf";
    /**
     * The lightning product with no extra parameters and 1 as its last constructor argument.
     */
    private static final ProductIdentifier LIGHTNING =
        new ProductIdentifier(new ProductKey("lightning"), Collections.<String, String>emptyMap(), 1);

    private final EventBus eventBus = new EventBus();
    /**
     * Filled by onOverlayTouched once the test is registered on eventBus.
     */
    private final List<OverlayTouchedEvent> touches = new ArrayList<>();
    private MapView mapView;
    private MapboxMap map;
    private PangeaConfig config;
    private TileServer server;
    private TesseraFeatureDataProvider provider;

    @Subscribe
    public void onOverlayTouched(OverlayTouchedEvent event) {
        touches.add(event);
    }

    @Before
    public void showMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        // The callback runs only when the looper is idled, so map stays null until idle() below.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map = mapboxMap;
            }
        });
        idle();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngConverter.convertToMapbox(CENTER), 4));
        // The lambda answers null for every bounds it is given.
        config = new PangeaConfig(eventBus, bounds -> null, activity.getAssets());
        eventBus.register(this);
        // The event is sticky, so a layer registered later in a test still receives this view at
        // zoom 4.
        postCamera();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void featuresAreFilteredSortedAndStyledIntoOverlaysOnTheMap() {
        Feature older = point("older", CENTER, 1000L);
        Feature newer = point("newer", CENTER, 2000L);
        Feature line = new Feature("line", Arrays.asList(new LatLng(34, -97), new LatLng(36, -93)),
            Collections.<String, Object>emptyMap());
        FeatureLayer layer = AdditionalPangeaLayers.featureLayer(config, mapView).build();
        layer.register();

        layer.setFeatures(Arrays.asList(newer, older, line));
        idle();

        // the topmost last: the line (no time), then by time
        List<Overlay> atCenter = layer.findOverlaysAt(CENTER);
        assertEquals(3, atCenter.size());
        assertTrue(atCenter.get(0) instanceof Polyline);
        assertEquals(Arrays.asList(line, older, newer), featuresOf(atCenter));
        // The touched overlay is the topmost, the newest point.
        assertSame(atCenter.get(2), layer.findOverlayTouchedAt(CENTER));
        PointF pixel = toScreen(CENTER);
        // Every feature drawn within a pixel of the centre has either a color property or an icon
        // image registered on the map.
        for (com.mapbox.geojson.Feature drawn : map.queryRenderedFeatures(new RectF(pixel.x - 1, pixel.y - 1,
            pixel.x + 1, pixel.y + 1))) {
            assertTrue(drawn.hasProperty("color") || map.getImage(drawn.getStringProperty("icon")) != null);
        }

        // Only the given feature is taken off; the line and the older point remain.
        layer.removeAllFeatures(Collections.singletonList(newer));
        idle();
        assertEquals(Arrays.asList(line, older), featuresOf(layer.findOverlaysAt(CENTER)));
    }

    @Test
    public void tapOnAnOverlayPostsItsTouchAndATapBesideItNothing() {
        Feature strike = point("strike", CENTER, 1000L);
        FeatureLayer layer = AdditionalPangeaLayers.featureLayer(config, mapView).build();
        layer.register();
        layer.setFeatures(Collections.singletonList(strike));
        // OverlayTouchSupport turns each MapTouchEvent into an OverlayTouchedEvent for the layers
        // it is given.
        new OverlayTouchSupport(eventBus, Collections.singletonList(layer)).register();
        // Map clicks are posted as MapTouchEvent in Pangea coordinates.
        map.addOnMapClickListener(point -> eventBus.post(new MapTouchEvent(LatLngConverter.convertFromMapbox(point))));
        idle();

        PointF pixel = toScreen(CENTER);
        // A tap 3 pixels from the marker hits it.
        tap(pixel.x + 3, pixel.y - 3);
        assertEquals(1, touches.size());
        assertSame(strike, ((Marker) touches.get(0).getOverlay()).getFeature());

        // A tap 60 pixels away posts nothing, so the count stays at one.
        tap(pixel.x + 60, pixel.y);
        assertEquals(1, touches.size());
    }

    @Test
    public void featureAPanBringsIntoViewIsDrawn() {
        // The point lies a quarter screen width beyond the right edge, outside the first view.
        LatLng east = fromScreen(mapView.getWidth() * 1.25f, mapView.getHeight() / 2f);
        FeatureLayer layer = AdditionalPangeaLayers.featureLayer(config, mapView).build();
        layer.register();
        layer.setFeatures(Collections.singletonList(point("east", east, 1000L)));
        idle();

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLngConverter.convertToMapbox(east), 4));
        // Posting the new camera is what tells the layer about the moved view.
        postCamera();
        idle();
        assertEquals(1, layer.findOverlaysAt(east).size());
    }

    @Test
    public void tapWithinTheConfiguredTouchPaddingHits() {
        // The configuration is rebuilt with the extra arguments 1 and 30. With it, a point 20
        // pixels right of the marker still finds the marker.
        config = new PangeaConfig(eventBus, bounds -> null, mapView.getContext().getAssets(), 1, 30);
        FeatureLayer layer = AdditionalPangeaLayers.featureLayer(config, mapView).build();
        layer.register();
        layer.setFeatures(Collections.singletonList(point("strike", CENTER, 1000L)));
        idle();

        PointF pixel = toScreen(CENTER);
        assertNotNull(layer.findOverlayTouchedAt(fromScreen(pixel.x + 20, pixel.y)));
    }

    @Test
    public void dataFeatureLayerLoadsLightningFromTheServerForTheCurrentTime() throws Exception {
        DataFeatureLayer layer = AdditionalPangeaLayers.dataFeatureLayer(config, mapView)
            .setDataProvider(startServer()).setProductIdentifier(LIGHTNING).setValidBackwards(10 * MINUTE).build();
        // The world view at zoom 0 is posted before register, so the layer gets it as a sticky
        // event.
        eventBus.postSticky(new CameraChangedEvent(new ScreenBounds(LatLngBounds.WORLD, 0)));
        layer.register();
        layer.resume();

        awaitFeatures(layer);
        long current = layer.getCurrentTime();
        // The layer's current time lies within the last 11 minutes of the wall clock.
        assertTrue(current <= System.currentTimeMillis() && current > System.currentTimeMillis() - 11 * MINUTE);
        for (Feature strike : layer.getFeatures()) {
            // Each strike lies within the 10-minute window that ends at the current time and
            // carries an amplitude property.
            assertTrue(strike.getTime() <= current && strike.getTime() >= current - 10 * MINUTE);
            assertTrue(strike.getProperties().containsKey("amplitude"));
            assertTrue(featuresOf(layer.findOverlaysAt(strike.getPoints().get(0))).contains(strike));
        }
        // After loading, the layer reports LOADED.
        assertEquals(LayerLoadingState.LOADED, layer.getLoadingState());
        layer.pause();
        layer.destroy();
    }

    @Test
    public void animatingFeatureLayerRequestsOnlyWithinItsZoomLimits() throws Exception {
        AnimatingFeatureLayerBuilder builder = AdditionalPangeaLayers.animatingFeatureLayer(config, mapView)
            .setDataProvider(startServer()).setProductIdentifier(LIGHTNING);
        builder.setMinimumZoom(3).setMaximumZoom(8);
        AnimatingFeatureLayer layer = builder.build();
        // Product info must be given before createRequest can build a request.
        layer.updateProductInfo(fetchProductInfo());

        long now = System.currentTimeMillis();
        // The limits are 3 to 8, so zoom 1 and zoom 9 give no request and zoom 4 gives one.
        assertNull(layer.createRequest(new ScreenBounds(LatLngBounds.WORLD, 1), now));
        assertNotNull(layer.createRequest(new ScreenBounds(LatLngBounds.WORLD, 4), now));
        assertNull(layer.createRequest(new ScreenBounds(LatLngBounds.WORLD, 9), now));
    }

    @Test
    public void animatingFeatureLayerShowsNoStrikeLaterThanTheFrame() throws Exception {
        AnimatingFeatureLayer layer = AdditionalPangeaLayers.animatingFeatureLayer(config, mapView)
            .setDataProvider(startServer()).setProductIdentifier(LIGHTNING).build();
        Map<ProductIdentifier, ProductInfo> infos = fetchProductInfo();
        // The frames are the product's valid times, and the layer starts on the last one.
        List<Long> frames = infos.get(LIGHTNING).getValidTimes(Collections.<String, String>emptyMap());
        eventBus.postSticky(new CameraChangedEvent(new ScreenBounds(LatLngBounds.WORLD, 0)));
        eventBus.postSticky(new TimeChangedEvent(frames.get(frames.size() - 1)));
        layer.register();
        layer.updateProductInfo(infos);
        awaitFeatures(layer);

        long frame = frames.get(frames.size() - 2);
        // Stepping back one frame must leave no strike time after that frame.
        eventBus.postSticky(new TimeChangedEvent(frame));
        awaitFeatures(layer);
        for (Feature strike : layer.getFeatures()) {
            assertTrue(strike.getTime() <= frame);
        }
    }

    @Test
    public void vectorTileLayerPutsItsStyleLayersOnTheMapAndDestroyTakesThemOff() {
        List<String> layerIds = new ArrayList<>();
        VectorTileLayer layer = AdditionalPangeaLayers.vectorTileLayer(config, mapView)
            .setLayerGroupFiller((sourceId, min, max) -> {
                layerIds.add(sourceId + "_lines");
                return Collections.<Layer>singletonList(new LineLayer(sourceId + "_lines", sourceId));
            })
            .setSourceUrlTemplates(Collections.singletonList(Collections.singletonList(TEMPLATE))).build();
        idle();
        assertNotNull(map.getLayer(layerIds.get(0)));

        // destroy takes the style layer off the map at once, without idling.
        layer.destroy();
        assertNull(map.getLayer(layerIds.get(0)));
    }

    @Test
    public void vectorTileRendererInitializedAgainAfterDestroyAddsItsSourcesAgain() {
        List<String> sourceIds = new ArrayList<>();
        VectorTileRenderer renderer = vectorTileRenderer(sourceIds);
        renderer.setSourceUrlTemplates(Collections.singletonList(Collections.singletonList(TEMPLATE)));
        renderer.initialize(config);
        idle();
        assertNotNull(map.getSource(sourceIds.get(0)));

        renderer.destroy();
        assertNull(map.getSource(sourceIds.get(0)));
        // A second initialize calls the filler again with a new source id, and that source is
        // added to the map.
        renderer.initialize(config);
        idle();
        assertEquals(2, sourceIds.size());
        assertNotNull(map.getSource(sourceIds.get(1)));
    }

    @Test
    public void vectorTileRendererReplacesRepeatedTemplates() {
        List<String> sourceIds = new ArrayList<>();
        VectorTileRenderer renderer = vectorTileRenderer(sourceIds);
        List<String> templates = Collections.singletonList(TEMPLATE);
        // Two equal template lists are given as separate groups.
        renderer.setSourceUrlTemplates(Arrays.asList(templates, new ArrayList<>(templates)));
        renderer.initialize(config);
        idle();

        // Replacing the templates removes the source the filler saw first; the one it saw second
        // stays on the map.
        renderer.setSourceUrlTemplates(Collections.singletonList(Collections.singletonList(TEMPLATE + "?b")));
        assertNull(map.getSource(sourceIds.get(0)));
        assertNotNull(map.getSource(sourceIds.get(1)));
    }

    @Test
    public void destroyedDataFeatureLayerStopsRefreshingAndTakesNoLateProductInfo() throws Exception {
        startServer();
        Map<ProductIdentifier, ProductInfo> infos = fetchProductInfo();
        AtomicInteger calls = new AtomicInteger();
        // The provider only counts calls and never answers, so the layer gets no data from it.
        TesseraFeatureDataProvider counting =
            new TesseraFeatureDataProvider(new TesseraUrlBuilder(server.getRoot(), "member", "map"), new OkHttpClient()) {
                @Override
                public <U> void refreshProductInfo(Collection<ProductIdentifier> products,
                                                   FetchCallback<Map<ProductIdentifier, ProductInfo>, ? super U> callback,
                                                   U userData) {
                    calls.incrementAndGet();
                }

                @Override
                public <U> void downloadTiles(TileRequest request, TileReceiver<Collection<Feature>, ? super U> receiver,
                                              TileRequestFilterer<? super U> filterer, TileDownloadCalculator calculator,
                                              U userData) {
                    calls.incrementAndGet();
                }
            };
        DataFeatureLayer layer = AdditionalPangeaLayers.dataFeatureLayer(config, mapView)
            .setDataProvider(counting).setProductIdentifier(LIGHTNING).build();
        eventBus.postSticky(new CameraChangedEvent(new ScreenBounds(LatLngBounds.WORLD, 0)));
        layer.register();
        layer.resume();
        layer.destroy();
        int before = calls.get();

        // Product info given after destroy, plus ten minutes of looper time, must lead to no
        // further fetch or refresh.
        layer.updateProductInfo(infos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(before, calls.get());
    }

    /**
     * Builds a renderer whose filler records each source id and adds no style layers, with a
     * resource handler that does nothing.
     */
    private VectorTileRenderer vectorTileRenderer(List<String> sourceIds) {
        return new VectorTileRenderer(mapView, (sourceId, min, max) -> {
            sourceIds.add(sourceId);
            return Collections.emptyList();
        }, new MapboxResourceHandler() {
            @Override
            public void createResources(MapboxMap mapboxMap) {
            }

            @Override
            public void destroyResources(MapboxMap mapboxMap) {
            }
        });
    }

    /**
     * Keeps the server so stopServer can close it, and keeps the provider for fetchProductInfo.
     */
    private TesseraFeatureDataProvider startServer() throws Exception {
        server = TileServer.start();
        provider = new TesseraFeatureDataProvider(new TesseraUrlBuilder(server.getRoot(), "member", "map"), new OkHttpClient());
        return provider;
    }

    /**
     * Blocks up to 20 s for the provider's answer. onError does nothing, so a failed fetch shows
     * up as a null that fails assertNotNull.
     */
    private Map<ProductIdentifier, ProductInfo> fetchProductInfo() throws Exception {
        BlockingQueue<Map<ProductIdentifier, ProductInfo>> answers = new LinkedBlockingQueue<>();
        provider.refreshProductInfo(Collections.singletonList(LIGHTNING),
                new FetchCallback<Map<ProductIdentifier, ProductInfo>, String>() {
                    @Override
                    public void onError(Throwable throwable, String userData) {
                    }

                    @Override
                    public void onCompletion(Map<ProductIdentifier, ProductInfo> result, String userData) {
                        answers.add(result);
                    }
                }, "");
        Map<ProductIdentifier, ProductInfo> infos = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull(infos);
        return infos;
    }

    /**
     * Polls every 50 ms and idles the looper so that posted results are delivered. It stops once
     * the layer has any feature or 20 s have passed.
     */
    private static void awaitFeatures(FeatureLayer layer) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!layer.getFeatures().iterator().hasNext() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("no strike loaded", layer.getFeatures().iterator().hasNext());
    }

    private void postCamera() {
        // Builds the bounds from the top-right and bottom-left screen corners, at zoom 4 to match
        // the camera.
        eventBus.postSticky(new CameraChangedEvent(new ScreenBounds(new LatLngBounds(
            fromScreen(mapView.getWidth(), 0), fromScreen(0, mapView.getHeight())), 4)));
    }

    /**
     * Sends a down and an up at the same spot, 50 ms apart, then idles so the click listener and
     * the bus run.
     */
    private void tap(float x, float y) {
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Feature point(String id, LatLng position, long time) {
        return new Feature(id, Collections.singletonList(position), Collections.<String, Object>emptyMap(), time);
    }

    /**
     * Expects every overlay to be an AbstractOverlay; any other kind throws ClassCastException.
     */
    private static List<Feature> featuresOf(List<Overlay> overlays) {
        List<Feature> features = new ArrayList<>();
        for (Overlay overlay : overlays) {
            features.add(((AbstractOverlay) overlay).getFeature());
        }
        return features;
    }

    private PointF toScreen(LatLng latLng) {
        return map.getProjection().toScreenLocation(LatLngConverter.convertToMapbox(latLng));
    }

    private LatLng fromScreen(float x, float y) {
        return LatLngConverter.convertFromMapbox(map.getProjection().fromScreenLocation(new PointF(x, y)));
    }

    /**
     * Runs the main-looper tasks that are due now, without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
