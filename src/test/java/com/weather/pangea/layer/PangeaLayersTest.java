/*
 * Runs layers built by the PangeaLayers factory methods against a local TileServer, using the real
 * Tessera provider and renderers that are subclassed to record every DataTile they are given. The
 * @Subscribe methods record layer and animation events on the EventBus as strings and keep the
 * latest product info map. The start helper registers and resumes a layer and waits until it has
 * times. Each test then posts sticky camera and time events, and await loops the main looper until
 * downloads, which complete on other threads, have reached the renderer. The tests cover raster,
 * radar with an animator, radar advection, windstream, tile failure and a destroyed layer.
 */
package com.weather.pangea.layer;

import static com.weather.pangea.render.tile.RenderTestSupport.DEGREES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.animation.Animator;
import com.weather.pangea.animation.FrameData;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileRequestFilterer;
import com.weather.pangea.dal.tessera.TesseraDataProvider;
import com.weather.pangea.dal.tessera.TesseraUrlBuilder;
import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.FrameChangingEvent;
import com.weather.pangea.event.LayerFailureEvent;
import com.weather.pangea.event.LayerLoadedEvent;
import com.weather.pangea.event.LayerLoadingEvent;
import com.weather.pangea.event.LayerProductInfoChangedEvent;
import com.weather.pangea.event.TimeChangedEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.layer.tile.AbstractTileLayer;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.ParticleSystemRenderer;
import com.weather.pangea.render.tile.RasterRenderer;
import com.weather.pangea.render.tile.radar.DefaultRadarAdvectionRenderer;
import com.weather.pangea.render.tile.radar.SimpleRadarRenderer;
import com.weather.pangea.server.TileServer;
import com.weather.pangea.util.measurements.TemperatureUnit;

import java.nio.IntBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tile layers as the map builds them from {@link PangeaLayers}, on the tile server and the
 * native stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PangeaLayersTest {
    private static final long MINUTE = 60_000L;
    private static final ShaderSource SHADER = new ShaderSource("vertex", "fragment");
    /** A view inside one tile at level 2 at map zoom 1. */
    private static final ScreenBounds SCREEN = new ScreenBounds(new LatLngBounds(new LatLng(41, -73), new LatLng(40, -75)), 1);
    /**
     * Tiles are matched at level 2 while the view is at zoom 1; this is the first tile of that
     * level-2 grid.
     */
    private static final Tile ON_SCREEN = Tile.tilesInBounds(SCREEN.getBounds(), 2).iterator().next();
    private static final ProductIdentifier RADAR = id("radar", 1);
    /**
     * A 2 × 1 ARGB palette, green then red.
     */
    private static final Bitmap PALETTE = Bitmap.createBitmap(new int[] {Color.GREEN, Color.RED}, 2, 1, Bitmap.Config.ARGB_8888);

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * A new bus for each test; the config hands it to the layers, so their events reach this
     * test's subscribers.
     */
    private final EventBus bus = new EventBus();
    private final PangeaConfig config = new PangeaConfig(bus, DEGREES, context.getAssets());
    private final TileServer server = TileServer.start();
    private final TesseraDataProvider provider =
        new TesseraDataProvider(new TesseraUrlBuilder(server.getRoot(), "member", "map"), new OkHttpClient());
    /**
     * Subscribers may run on the posting thread, so the list is synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Written by the product info subscriber and read by the test thread.
     */
    private volatile Map<ProductIdentifier, ProductInfo> productInfo;
    /**
     * Filled by the recording renderers. hasTile iterates it while holding its lock, as a
     * synchronized list requires.
     */
    private final List<DataTile> added = Collections.synchronizedList(new ArrayList<DataTile>());
    private final RasterRenderer raster = new RasterRenderer(DEGREES, SHADER) {
        @Override
        public void addTiles(Iterable<DataTile> tiles) {
            // The tiles are recorded before the real renderer takes them.
            record(tiles);
            super.addTiles(tiles);
        }
    };

    public PangeaLayersTest() throws Exception {
        // Registered in the constructor so that every event a layer posts, from its first one on,
        // is recorded.
        bus.register(this);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void rasterLayerLoadsTheTilesOfItsTimeAndScreenIntoTheRenderer() throws Exception {
        AbstractTileLayer<?> layer = PangeaLayers.rasterLayer(context, config).setRenderer(raster)
            .setDataProvider(provider).addProduct(RADAR).addFutureProduct(id("radar_fcst", 1)).build();
        List<Long> times = start(layer);
        // 24 times in all: 12 observed frames, then 12 forecast frames.
        assertEquals("12 observed frames, then the forecast hours after them", 12 + 12, times.size());
        final long time = times.get(11);
        // The first forecast frame comes after the last observed one and no more than 60 minutes
        // later.
        assertTrue(times.get(12) > time && times.get(12) - time <= 60 * MINUTE);

        bus.postSticky(new CameraChangedEvent(SCREEN));
        // The time is posted one minute past frame 11, and the renderer is expected to show frame
        // 11's time.
        bus.postSticky(new TimeChangedEvent(time + MINUTE));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("loaded");
            }
        });

        // Exactly one loading event and one loaded event, and no failure.
        assertEquals(Arrays.asList("loading", "loaded"), events);
        assertEquals(LayerLoadingState.LOADED, layer.getLoadingState());
        assertEquals(time, raster.getCurrentTime());
        assertTrue(hasTile(ON_SCREEN, time));
        layer.destroy();
    }

    @Test
    public void tilesThatFailPostALayerFailureAndDoNotKeepTheLayerLoading() throws Exception {
        AbstractTileLayer<?> layer = PangeaLayers.rasterLayer(context, config).setRenderer(raster)
            .setDataProvider(provider).addProduct(RADAR).build();
        List<Long> times = start(layer);
        // Closed after the product info has loaded, so only the tile downloads fail.
        server.close();

        bus.postSticky(new CameraChangedEvent(SCREEN));
        bus.postSticky(new TimeChangedEvent(times.get(0)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure is posted and the layer still reaches the loaded state.
                return events.contains("failed") && events.contains("loaded");
            }
        });
        layer.destroy();
    }

    @Test
    public void aDestroyedLayerTakesNoLateProductInfoAndQueuesNoDownloads() throws Exception {
        final List<TileRequest> requests = Collections.synchronizedList(new ArrayList<TileRequest>());
        // The subclass records every request before the real download starts.
        TesseraDataProvider recording =
            new TesseraDataProvider(new TesseraUrlBuilder(server.getRoot(), "member", "map"), new OkHttpClient()) {
                @Override
                public <U> void downloadTiles(TileRequest request, TileReceiver<NativeBuffer, ? super U> receiver,
                                              TileRequestFilterer<? super U> filterer, TileDownloadCalculator calculator,
                                              U userData) {
                    requests.add(request);
                    super.downloadTiles(request, receiver, filterer, calculator, userData);
                }
            };
        AbstractTileLayer<?> layer = PangeaLayers.rasterLayer(context, config).setRenderer(raster)
            .setDataProvider(recording).addProduct(RADAR).build();
        List<Long> times = start(layer);
        bus.postSticky(new CameraChangedEvent(SCREEN));
        bus.postSticky(new TimeChangedEvent(times.get(0)));
        // Checked right after posting, without waiting: the downloads were already requested while
        // the events were handled.
        assertFalse(requests.isEmpty());
        layer.destroy();
        int queued = requests.size();

        // The result of a refresh that was under way when the layer went.
        layer.updateProductInfo(productInfo);
        // The count is unchanged: a destroyed layer queues no new downloads.
        assertEquals(queued, requests.size());
    }

    @Test
    public void animatorStepsTheRadarLayerThroughItsFramesFetchingTheNextAhead() throws Exception {
        SimpleRadarRenderer radar = new SimpleRadarRenderer(DEGREES, SHADER, PALETTE) {
            @Override
            public void addTiles(Iterable<DataTile> tiles) {
                record(tiles);
                super.addTiles(tiles);
            }
        };
        AbstractTileLayer<?> layer = PangeaLayers.radarLayer(context, config).setRenderer(radar)
            .setDataProvider(provider).addProduct(RADAR).build();
        List<Long> times = start(layer);
        // The last three times serve as the animation frames.
        final List<Long> frames = times.subList(times.size() - 3, times.size());
        bus.postSticky(new CameraChangedEvent(SCREEN));
        Animator animator = new Animator(bus);
        animator.setFrameTimes(frames);
        // The frames are ten minutes apart, so each frame spans 10 × MINUTE.
        assertEquals(10 * MINUTE, animator.getPeriodPerFrame());

        animator.play();
        // Advancing the main looper by one play-rate interval brings the animator to frame 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(animator.getPlayRate()));
        assertEquals(0, animator.getCurrentFrame());
        assertEquals(frames.get(0), layer.getCurrentTime());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Frame 1 is loaded along with frame 0, fetched ahead of the frame being shown.
                return hasTile(ON_SCREEN, frames.get(0)) && hasTile(ON_SCREEN, frames.get(1));
            }
        });

        // One more interval moves the layer and its renderer on to frame 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(animator.getPlayRate()));
        assertEquals(frames.get(1), layer.getCurrentTime());
        assertEquals((long) frames.get(1), radar.getCurrentTime());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Now frame 2, the next one ahead, is fetched in turn.
                return hasTile(ON_SCREEN, frames.get(2));
            }
        });
        assertTrue(events.contains("started"));
        animator.stop();
        // Stopping the animator posts the stopped event.
        assertTrue(events.contains("stopped"));
        layer.destroy();
    }

    @Test
    public void radarAdvectionLayerAdvectsBetweenTheLoadedFramesAroundItsTime() throws Exception {
        // Written from the renderer's thread and read in await, so both sides lock the array.
        final long[] advection = new long[3];
        DefaultRadarAdvectionRenderer renderer = new DefaultRadarAdvectionRenderer(DEGREES, SHADER, SHADER, PALETTE) {
            @Override
            public void setAdvectionTime(long beforeTime, long exactTime, long nextTime) {
                synchronized (advection) {
                    advection[0] = beforeTime;
                    advection[1] = exactTime;
                    advection[2] = nextTime;
                }
                super.setAdvectionTime(beforeTime, exactTime, nextTime);
            }
        };
        AbstractTileLayer<?> layer = PangeaLayers.radarAdvectionLayer(context, config).setRenderer(renderer)
            .setDataProvider(provider).addProduct(RADAR).addProduct(id("radar_motion", 3)).build();
        List<Long> times = start(layer);
        final long before = times.get(times.size() - 2);
        final long next = times.get(times.size() - 1);
        // 4 minutes after the second-to-last frame, so it lies between the last two frames.
        final long exact = before + 4 * MINUTE;

        bus.postSticky(new CameraChangedEvent(SCREEN));
        // The frame change is posted as a plain event before the sticky time.
        bus.post(new FrameChangingEvent(new FrameData(exact), new FrameData(next)));
        bus.postSticky(new TimeChangedEvent(exact));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (advection) {
                    // The renderer must be given the frame before, the exact time and the frame
                    // after, in that order.
                    return Arrays.equals(new long[] {before, exact, next}, advection);
                }
            }
        });
        assertEquals(LayerLoadingState.LOADED, layer.getLoadingState());
        layer.destroy();
    }

    @Test
    public void windstreamLayerCombinesSpeedDirectionAndTemperatureForItsParticles() throws Exception {
        ParticleSystemRenderer renderer = new ParticleSystemRenderer("<particles/>") {
            @Override
            public void addTiles(Iterable<DataTile> tiles) {
                record(tiles);
                super.addTiles(tiles);
            }
        };
        // Speed, direction and temperature use types 8, 9 and 10.
        AbstractTileLayer<?> layer = PangeaLayers.windstreamLayer(context, config, ParticleConfig.LINES,
                TemperatureUnit.KELVIN).setRenderer(renderer).setDataProvider(provider)
            .addFutureProduct(id("wind_speed_fcst", 8)).addFutureProduct(id("wind_direction_fcst", 9))
            .addFutureProduct(id("wind_temperature_fcst", 10)).build();
        List<Long> times = start(layer);
        // Only two times: the frame of now and the next one.
        assertEquals("the frame of now and the next", 2, times.size());

        bus.postSticky(new CameraChangedEvent(SCREEN));
        bus.postSticky(new TimeChangedEvent(times.get(0)));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasTile(ON_SCREEN, times.get(0));
            }
        });

        // Keeps the last recorded tile that has type-5 data, the combined wind data.
        NativeBuffer uvt = null;
        for (DataTile tile : new ArrayList<>(added)) {
            uvt = tile.getData(5) != null ? tile.getData(5) : uvt;
        }
        IntBuffer pixels = uvt.getBuffer().asIntBuffer();
        Set<Integer> us = new HashSet<>();
        Set<Integer> temperatures = new HashSet<>();
        // Every pixel is read as an ARGB int.
        while (pixels.hasRemaining()) {
            int pixel = pixels.get();
            // Every pixel is opaque, red follows the speed component and blue follows the
            // temperature.
            assertEquals(255, Color.alpha(pixel));
            us.add(Color.red(pixel));
            temperatures.add(Color.blue(pixel));
        }
        // More than 10 distinct values in each channel show that the data really varies across the
        // tile.
        assertTrue(us.size() > 10);
        assertTrue("blue follows the temperature, not a default", temperatures.size() > 10);
        layer.destroy();
    }

    @Subscribe
    public void onLoading(LayerLoadingEvent event) {
        events.add("loading");
    }

    @Subscribe
    public void onLoaded(LayerLoadedEvent event) {
        events.add("loaded");
    }

    @Subscribe
    public void onProductInfoChanged(LayerProductInfoChangedEvent event) {
        productInfo = event.getProductInfoMap();
    }

    @Subscribe
    public void onFailure(LayerFailureEvent event) {
        events.add("failed");
    }

    @Subscribe
    public void onStarted(com.weather.pangea.event.AnimationStartedEvent event) {
        events.add("started");
    }

    @Subscribe
    public void onStopped(com.weather.pangea.event.AnimationStoppedEvent event) {
        events.add("stopped");
    }

    /** Registers and resumes the layer, and waits for its product info. */
    private static List<Long> start(final AbstractTileLayer<?> layer) throws Exception {
        // The layer is registered first and then resumed, and times appear once its product info
        // has loaded.
        layer.register();
        layer.resume();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The layer has times once its product info has arrived.
                return !layer.getTimes().isEmpty();
            }
        });
        return layer.getTimes();
    }

    private void record(Iterable<DataTile> tiles) {
        for (DataTile tile : tiles) {
            added.add(tile);
        }
    }

    /**
     * A match needs the same column, row and zoom and the same current time.
     */
    private boolean hasTile(Tile tile, long time) {
        synchronized (added) {
            for (DataTile dataTile : added) {
                if (dataTile.getX() == tile.getX() && dataTile.getY() == tile.getY()
                    && dataTile.getZoom() == tile.getZoom() && dataTile.getCurrentTime() == time) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, as the data arrives from other threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds. Each round runs the main looper's pending tasks so that
        // posted results are handled, then sleeps 20 ms to let the network threads make progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static ProductIdentifier id(String code, int type) {
        return new ProductIdentifier(new ProductKey(code), Collections.<String, String>emptyMap(), type);
    }
}
