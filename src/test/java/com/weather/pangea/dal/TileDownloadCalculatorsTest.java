/*
 * Tests the TileDownloadCalculator variants. Each picks a target level of detail from a product's
 * info and the screen bounds, and the bucketed one also splits its downloads into ok and target
 * sets, each visible or offscreen. Helpers build a request at a fixed time with one download unit
 * covering all given products, build product info with a minimum and maximum level and an optional
 * pyramid, and collect the downloads' tiles into sets so the checks ignore order and duplicates.
 */
package com.weather.pangea.dal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductInfoBuilder;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.model.tile.ProductMetaDataBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TileDownloadCalculatorsTest {

    /**
     * A view about 1° of latitude by 2° of longitude; every tile count below is taken over it.
     */
    private static final LatLngBounds VIEW = new LatLngBounds(new LatLng(41, -73), new LatLng(40, -75));
    private static final ProductIdentifier RADAR = product("radar", 1);
    private static final ProductIdentifier COARSE = product("coarse", 2);
    /**
     * A fixed request time, so each download's time can be checked exactly.
     */
    private static final long TIME = 1_500_000_000_000L;

    @Test
    public void bucketedLoadsTheLastBucketFirstAndTheTargetAroundTheView() {
        // With screen zoom 5 this calculator targets bucket 6, and its ok tiles come from the last
        // bucket, 2.
        TileDownloadCalculator calculator = new BucketedTileDownloadCalculator(1, Arrays.asList(10, 6, 4, 2));
        ProductInfo info = info(0, 10, null);
        ScreenBounds screen = new ScreenBounds(VIEW, 5);
        int lod = calculator.getTargetLevelOfDetail(info, screen);
        assertEquals(6, lod);

        TileRequest request = request(screen, lod, RADAR);
        Map<ProductIdentifier, ProductInfo> infos = Collections.singletonMap(RADAR, info);
        assertEquals(Collections.singleton(Tile.fromCoordinates(1, 1, 2)), tiles(calculator.getOkVisibleDownloads(request, infos)));
        assertEquals(15, calculator.getOkOffscreenDownloads(request, infos).size());
        assertEquals(asSet(Tile.tilesInBounds(VIEW, 6)), tiles(calculator.getTargetVisibleDownloads(request, infos)));
        Set<Tile> ring = tiles(calculator.getTargetOffscreenDownloads(request, infos));
        int width = Tile.tilesInBounds(VIEW, 6).getWidth();
        int height = Tile.tilesInBounds(VIEW, 6).getHeight();
        // The ring is one tile wide around the visible grid: for a 3 by 2 grid, 5 * 4 - 6 = 14
        // tiles.
        assertEquals((width + 2) * (height + 2) - width * height, ring.size());
        for (Tile tile : ring) {
            assertEquals(6, tile.getZoom());
            assertTrue(!Tile.tilesInBounds(VIEW, 6).contains(tile));
        }

        // zoomed out to the last bucket the target tiles are the ok tiles, so none are asked twice
        ScreenBounds far = new ScreenBounds(VIEW, 0);
        assertEquals(2, calculator.getTargetLevelOfDetail(info, far));
        // At screen zoom 0 the target is 2, the last bucket itself, so there are no target
        // downloads.
        assertEquals(0, calculator.getTargetVisibleDownloads(request(far, 2, RADAR), infos).size());
    }

    @Test
    public void eachProductDownloadsWithinItsOwnLevels() {
        TileDownloadCalculator calculator = new CurrentZoomTileDownloadCalculator(2, 1);
        ScreenBounds screen = new ScreenBounds(VIEW, 5);
        Map<ProductIdentifier, ProductInfo> infos = new LinkedHashMap<>();
        infos.put(RADAR, info(0, 10, null));
        infos.put(COARSE, info(0, 4, null));

        // Screen zoom 5 gives target 6 for the radar product, whose levels run 0 to 10.
        assertEquals(6, calculator.getTargetLevelOfDetail(infos.get(RADAR), screen));
        Collection<TileDownloadParameters> downloads =
            calculator.getTargetVisibleDownloads(request(screen, 6, RADAR, COARSE), infos);
        for (TileDownloadParameters download : downloads) {
            // The coarse product stops at its maximum of 4, while radar uses the target of 6.
            int expectedZoom = download.getProductDownloadUnit().getProduct().equals(RADAR) ? 6 : 4;
            assertEquals(expectedZoom, download.getTile().getZoom());
            assertEquals(TIME, download.getTileRequestTime().getTime());
        }
        // One download per tile of each product's grid, added together.
        assertEquals(Tile.tilesInBounds(VIEW, 6).size() + Tile.tilesInBounds(VIEW, 4).size(), downloads.size());
        // a product whose levels stop below the minimum zoom is not shown
        assertEquals(-1, calculator.getTargetLevelOfDetail(info(0, 1, null), screen));
    }

    @Test
    public void pyramidAndMotionPickTheirLevels() {
        TileDownloadCalculator pyramid = new PyramidTileDownloadCalculator();
        // Pyramid levels 2, 4, 6: zoom 5 picks 4, zoom 12 picks 6, and zoom 1, below the lowest
        // level, gives -1.
        ProductInfo pyramidInfo = info(2, 8, Arrays.asList(2, 4, 6));
        assertEquals(4, pyramid.getTargetLevelOfDetail(pyramidInfo, new ScreenBounds(VIEW, 5)));
        assertEquals(6, pyramid.getTargetLevelOfDetail(pyramidInfo, new ScreenBounds(VIEW, 12)));
        assertEquals(-1, pyramid.getTargetLevelOfDetail(pyramidInfo, new ScreenBounds(VIEW, 1)));

        TileDownloadCalculator motion = new RadarMotionTileDownloadCalculator(2);
        // Asserted results: zoom 5 gives 3; zoom 1 with a minimum of 1 gives 1; zoom 12 with a
        // maximum of 5 gives 5.
        assertEquals(3, motion.getTargetLevelOfDetail(info(0, 10, null), new ScreenBounds(VIEW, 5)));
        assertEquals(1, motion.getTargetLevelOfDetail(info(1, 10, null), new ScreenBounds(VIEW, 1)));
        assertEquals(5, motion.getTargetLevelOfDetail(info(0, 5, null), new ScreenBounds(VIEW, 12)));

        TileDownloadCalculator checked = new ZoomCheckedTileDownloadCalculatorWrapper(motion, 3, 8);
        // Screen zoom 9 lies outside 3 to 8, so the wrapper returns -1; zoom 5 lies inside and
        // gets motion's answer of 3.
        assertEquals(-1, checked.getTargetLevelOfDetail(info(0, 10, null), new ScreenBounds(VIEW, 9)));
        assertEquals(3, checked.getTargetLevelOfDetail(info(0, 10, null), new ScreenBounds(VIEW, 5)));
    }

    private static TileRequest request(ScreenBounds screen, int lod, ProductIdentifier... products) {
        RequestTime time = new RequestTime(TIME, null);
        ProductDownloadUnit[] units = new ProductDownloadUnit[products.length];
        for (int i = 0; i < products.length; i++) {
            units[i] = new ProductDownloadUnit(products[i], time);
        }
        // One download unit, index 0, carries every product at the same time; the target level is
        // set on the request.
        return new TileRequestBuilder("layer", screen)
            .addAllTilesToDownload(Collections.singletonList(new TileDownloadUnit(time, Arrays.asList(units), 0)))
            .setTargetLevelOfDetail(lod)
            .build();
    }

    private static ProductIdentifier product(String code, int type) {
        return new ProductIdentifier(new ProductKey(code), Collections.<String, String>emptyMap(), type);
    }

    private static ProductInfo info(int minLod, int maxLod, List<Integer> pyramid) {
        ProductMetaDataBuilder metaData = new ProductMetaDataBuilder().setDataUrl("http://127.0.0.1/data")
            .setMinimumLevelOfDetail(minLod)
            .setMaximumLevelOfDetail(maxLod);
        if (pyramid != null) {
            metaData.setPyramid(pyramid);
        }
        return new ProductInfoBuilder().setMetaData(metaData.build()).build();
    }

    /**
     * A set keeps each tile once, so tiles downloaded for more than one product count once.
     */
    private static Set<Tile> tiles(Collection<TileDownloadParameters> downloads) {
        Set<Tile> tiles = new HashSet<>();
        for (TileDownloadParameters download : downloads) {
            tiles.add(download.getTile());
        }
        return tiles;
    }

    private static Set<Tile> asSet(Iterable<Tile> grid) {
        Set<Tile> tiles = new HashSet<>();
        for (Tile tile : grid) {
            tiles.add(tile);
        }
        return tiles;
    }
}
