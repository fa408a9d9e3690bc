/*
 * Runs TesseraDataProvider end to end against a local TileServer that is started for each test and
 * closed after it. The refresh helper fetches product infos through the provider's callback into a
 * queue; downloadTiles then delivers TileResults to a receiver that records the request and its
 * user data and queues the results, which await drains with a timeout. A filterer lets only the
 * one on-screen tile download, so the three other tiles of the view come back FILTERED. The tests
 * cover product infos taken from the live server, decoded pixels, times the server does not offer,
 * a server that has gone away, and wind combining without its optional temperature.
 */
package com.weather.pangea.dal.tessera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.weather.pangea.dal.CombiningTileReceiver;
import com.weather.pangea.dal.CurrentZoomTileDownloadCalculator;
import com.weather.pangea.dal.FetchCallback;
import com.weather.pangea.dal.ProductDownloadUnit;
import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.dal.TileDownloadUnit;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileRequestBuilder;
import com.weather.pangea.dal.TileRequestFilterer;
import com.weather.pangea.dal.TileResult;
import com.weather.pangea.dal.TileResultCombinerBuilder;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.layer.tile.ParticleSpeedTempDirectionDataCombiner;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.server.TileServer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TesseraDataProviderTest {

    private static final Map<String, String> NO_DIMENSIONS = Collections.emptyMap();
    private static final ProductIdentifier RADAR = id("radar", 1);
    private static final ProductIdentifier FUTURE_RADAR = id("wx_rad_wfrcombo_a", 1);
    /**
     * Used both for time offsets and for stepping to a time the server does not list.
     */
    private static final long MINUTE = 60_000L;
    /**
     * One decoded tile is 256 × 256 pixels at 4 bytes each, which is 262,144 bytes.
     */
    private static final int TILE_BYTES = 256 * 256 * 4;
    /** A view inside one tile at level 1: that tile on screen and the three others around it. */
    private static final ScreenBounds SCREEN = new ScreenBounds(new LatLngBounds(new LatLng(41, -73), new LatLng(40, -75)), 1);
    /**
     * The first tile of the level-1 grid over the view; it is the only tile the filterer lets
     * through.
     */
    private static final Tile ON_SCREEN = Tile.tilesInBounds(SCREEN.getBounds(), 1).iterator().next();

    private final TileServer server = TileServer.start();
    /**
     * The provider talks to the local server through the same root the capability tests use.
     */
    private final TesseraDataProvider provider =
        new TesseraDataProvider(new TesseraUrlBuilder(server.getRoot(), "member", "map"), new OkHttpClient());
    /**
     * Download callbacks arrive on other threads, and a blocking queue lets await poll with a
     * timeout.
     */
    private final BlockingQueue<TileResult<NativeBuffer>> results = new LinkedBlockingQueue<>();
    /**
     * Holds a request followed by its user data for each receiver call. It is synchronized because
     * the receiver runs off the test thread.
     */
    private final List<Object> requestsAndUserData = Collections.synchronizedList(new ArrayList<>());
    private final TileReceiver<NativeBuffer, String> receiver = new TileReceiver<NativeBuffer, String>() {
        @Override
        public void onCompletion(Collection<TileResult<NativeBuffer>> tileResults, TileRequest request, String userData) {
            requestsAndUserData.add(request);
            requestsAndUserData.add(userData);
            results.addAll(tileResults);
        }
    };
    /**
     * Filtered tiles are still reported, with status FILTERED, so every tile of the view shows up
     * in the results.
     */
    private final TileRequestFilterer<String> onlyOnScreen = new TileRequestFilterer<String>() {
        @Override
        public boolean isDownloadNeeded(TileDownloadParameters parameters, String userData) {
            return parameters.getTile().equals(ON_SCREEN);
        }
    };

    /**
     * Java requires a constructor to declare the checked exceptions its field initializers can
     * throw, such as starting the tile server.
     */
    public TesseraDataProviderTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void capabilityIsFetchedIntoProductInfosAndTileUrls() throws Exception {
        Map<ProductIdentifier, ProductInfo> infos = refresh(RADAR, FUTURE_RADAR);
        // Read after the refresh, so every time the server computed from its own clock is already
        // in place.
        long now = System.currentTimeMillis();

        ProductInfo radar = infos.get(RADAR);
        // Observed radar has no run and its last valid time is not later than now.
        assertNull(radar.getLatestRunTime(NO_DIMENSIONS));
        assertTrue(last(radar) <= now);
        ProductInfo future = infos.get(FUTURE_RADAR);
        assertNotNull(future.getLatestRunTime(NO_DIMENSIONS));
        // The forecast product has a run, and its valid times straddle now: the first lies before
        // it and the last after it.
        assertTrue(future.getValidTimes(NO_DIMENSIONS).get(0) < now && last(future) > now);
        // Its maximum level of detail is 12, as reported by the server's capability.
        assertEquals(12, future.getMetaData().getMaximumLevelOfDetail());

        String url = new TesseraUrlBuilder(server.getRoot(), "member", "map").buildTemplatedDataUrl(radar)
            .setTile(ON_SCREEN).setRequestTime(new RequestTime(last(radar), null)).build();
        // The server's href points under a /tiles/radar/ path at the same host instead of the
        // /201205/en-US root, and radar tiles use the png extension.
        assertTrue(url, url.startsWith(server.getRoot().replace("/201205/en-US", "/tiles/radar/")) && url.endsWith(".png"));
    }

    @Test
    public void tilesOfARequestComeBackWithPixelsFilteredOrWithoutData() throws Exception {
        long latest = last(refresh(RADAR).get(RADAR));
        // Two units: position 0 at the latest offered time, and position 1 one minute later, which
        // the server does not offer.
        TileRequest request = request(unit(0, latest, RADAR), unit(1, latest + MINUTE, RADAR));
        provider.downloadTiles(request, receiver, onlyOnScreen, new CurrentZoomTileDownloadCalculator(0, 0), "layer");

        int complete = 0;
        // Eight results: 2 units times the 4 tiles of the view.
        for (TileResult<NativeBuffer> result : await(8)) {
            boolean onScreen = result.getTileDownloaded().getTile().equals(ON_SCREEN);
            if (!onScreen) {
                assertEquals(TileResult.Status.FILTERED, result.getStatus());
            } else if (result.getTileDownloaded().getTileRequestTime().getTime() != latest) {
                assertEquals(TileResult.Status.NO_DATA, result.getStatus());
            } else {
                assertEquals(TileResult.Status.COMPLETE, result.getStatus());
                ByteBuffer pixels = result.getTileData().getBuffer();
                assertEquals(TILE_BYTES, pixels.capacity());
                boolean showsRain = false;
                // Byte 3 of every 4-byte pixel is the alpha channel; a tile showing rain must have
                // at least one pixel that is not fully transparent.
                for (int alpha = 3; alpha < TILE_BYTES; alpha += 4) {
                    showsRain |= pixels.get(alpha) != 0;
                }
                assertTrue(showsRain);
                complete++;
            }
        }
        // Exactly one tile downloaded: the on-screen tile at the latest time.
        assertEquals(1, complete);
        // The receiver's first call recorded this request, and then the user data passed to
        // downloadTiles.
        assertSame(request, requestsAndUserData.get(0));
        assertEquals("layer", requestsAndUserData.get(1));
    }

    @Test
    public void serverGoneFailsTilesAndProductInfo() throws Exception {
        long latest = last(refresh(RADAR).get(RADAR));
        // The server is closed only after the refresh, so the provider already knows the product,
        // and only the tile fetches and the later refresh can fail.
        server.close();

        provider.downloadTiles(request(unit(0, latest, RADAR)), receiver, onlyOnScreen,
            new CurrentZoomTileDownloadCalculator(0, 0), "layer");
        // One unit over 4 tiles gives 4 results; only the on-screen tile tried the network, and it
        // failed.
        for (TileResult<NativeBuffer> result : await(4)) {
            boolean onScreen = result.getTileDownloaded().getTile().equals(ON_SCREEN);
            assertEquals(onScreen ? TileResult.Status.FAILED : TileResult.Status.FILTERED, result.getStatus());
        }
        // The helper returns the Throwable passed to onError when the refresh fails.
        assertTrue(fetchProductInfo(RADAR) instanceof Throwable);
    }

    @Test
    public void windCombinesWithoutTheTemperature() throws Exception {
        ProductIdentifier speed = id("wind_speed", 8);
        ProductIdentifier direction = id("wind_direction", 9);
        ProductIdentifier temperature = id("wind_temperature", 10);
        // Types 8, 9 and 10 match the combiner's required, required and optional products below.
        long latest = last(refresh(speed, direction, temperature).get(speed));
        // Speed and direction share this time; the unit is keyed on it as well.
        RequestTime time = new RequestTime(latest, null);
        // the temperature is asked for at a time the server does not offer
        TileDownloadUnit unit = new TileDownloadUnit(time, Arrays.asList(new ProductDownloadUnit(speed, time),
            new ProductDownloadUnit(direction, time), new ProductDownloadUnit(temperature, new RequestTime(latest + MINUTE, null))), 0);
        // The combining receiver runs each tile's results through the combiner before passing them
        // on to the recording receiver, so the queue sees combined results.
        CombiningTileReceiver<String> combining = new CombiningTileReceiver<>(receiver, Collections.singletonList(
            new TileResultCombinerBuilder().addRequiredProducts(8, 9).addOptionalProducts(10)
                .setPrimaryProductType(8).setReplacementType(5)
                .setDataCombiner(new ParticleSpeedTempDirectionDataCombiner(100f, 220f, 320f, 290f)).build()));

        provider.downloadTiles(request(unit), combining, onlyOnScreen, new CurrentZoomTileDownloadCalculator(0, 0), "layer");
        // One result per tile: each tile's three product results are merged into a single result,
        // so even filtered tiles report type 5.
        for (TileResult<NativeBuffer> result : await(4)) {
            boolean onScreen = result.getTileDownloaded().getTile().equals(ON_SCREEN);
            assertEquals(5, result.getTileDownloaded().getProductDownloadUnit().getProduct().getType());
            assertEquals(onScreen ? TileResult.Status.COMPLETE : TileResult.Status.FILTERED, result.getStatus());
            if (onScreen) {
                // The combined output of the on-screen tile is a full-size tile, even though its
                // temperature could not be fetched.
                assertEquals(TILE_BYTES, result.getTileData().getBuffer().capacity());
            }
        }
    }

    /**
     * Each poll waits up to 20 seconds, so the total wait grows with the count; on a timeout the
     * message tells how many results did arrive.
     */
    private List<TileResult<NativeBuffer>> await(int count) throws InterruptedException {
        List<TileResult<NativeBuffer>> got = new ArrayList<>();
        while (got.size() < count) {
            TileResult<NativeBuffer> result = results.poll(20, TimeUnit.SECONDS);
            assertNotNull("only " + got.size() + " results of " + count, result);
            got.add(result);
        }
        return got;
    }

    @SuppressWarnings("unchecked")
    private Map<ProductIdentifier, ProductInfo> refresh(ProductIdentifier... products) throws InterruptedException {
        // The cast is unchecked; if the refresh failed, the returned Throwable makes this throw
        // ClassCastException for the caller.
        return (Map<ProductIdentifier, ProductInfo>) fetchProductInfo(products);
    }

    /**
     * Returns the product info map on success, the Throwable on error, or null if no answer comes
     * within 20 seconds.
     */
    private Object fetchProductInfo(ProductIdentifier... products) throws InterruptedException {
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        provider.refreshProductInfo(Arrays.asList(products), new FetchCallback<Map<ProductIdentifier, ProductInfo>, String>() {
            @Override
            public void onError(Throwable throwable, String userData) {
                answers.add(throwable);
            }

            @Override
            public void onCompletion(Map<ProductIdentifier, ProductInfo> result, String userData) {
                answers.add(result);
            }
        }, "layer");
        return answers.poll(20, TimeUnit.SECONDS);
    }

    private static TileRequest request(TileDownloadUnit... units) {
        // Every request covers the same view and user data, and differs only in its units.
        return new TileRequestBuilder("layer", SCREEN).addAllTilesToDownload(Arrays.asList(units)).build();
    }

    /**
     * The unit and its single product share one request time that has no run time.
     */
    private static TileDownloadUnit unit(int position, long time, ProductIdentifier product) {
        RequestTime requestTime = new RequestTime(time, null);
        return new TileDownloadUnit(requestTime, Collections.singletonList(new ProductDownloadUnit(product, requestTime)), position);
    }

    private static long last(ProductInfo info) {
        List<Long> times = info.getValidTimes(NO_DIMENSIONS);
        // Valid times are ascending, so the last entry is the latest; an empty list would throw
        // IndexOutOfBoundsException.
        return times.get(times.size() - 1);
    }

    private static ProductIdentifier id(String code, int type) {
        return new ProductIdentifier(new ProductKey(code), NO_DIMENSIONS, type);
    }
}
