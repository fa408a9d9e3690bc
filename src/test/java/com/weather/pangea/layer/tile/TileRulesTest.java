/*
 * Tests DefaultTileManager and TileTimeFinder. Three tests drive DefaultTileManager through a
 * RasterRenderer: a tile pushed out of the cache by a time change must reach onTileRemoved, empty
 * data for a finer tile still counts as loaded, and retrying failed tiles lets coarser and target
 * buckets all reach the renderer. The last test traces TileTimeFinder over two hand-filled caches.
 * Each renderer is initialized first and has its graphics destroyed at the end.
 */
package com.weather.pangea.layer.tile;

import static com.weather.pangea.render.tile.RenderTestSupport.DEGREES;
import static com.weather.pangea.render.tile.RenderTestSupport.config;
import static com.weather.pangea.render.tile.RenderTestSupport.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weather.pangea.dal.CurrentZoomTileDownloadCalculator;
import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.graphics.RasterTile;
import com.weather.pangea.layer.AbstractLayer;
import com.weather.pangea.layer.internal.LayerLoadingStateHolder;
import com.weather.pangea.layer.tile.cache.TileEvictingLruCache;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.BitmapDataTile;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.RasterRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the tile layers rest on: what leaves the tile cache leaves the renderer, and the
 * nearest time every cache covers.
 */
@RunWith(RobolectricTestRunner.class)
public class TileRulesTest {
    /**
     * T1, T2 and T3 are ten minutes (600_000 ms) apart.
     */
    private static final long T1 = 1_500_000_000_000L;
    private static final long T2 = T1 + 600_000L;
    private static final long T3 = T2 + 600_000L;
    private static final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(41, -73), new LatLng(40, -75));

    @Test
    public void tileEvictedForAnotherTimeIsRemovedFromTheRenderer() {
        final List<DataTile> removed = new ArrayList<>();
        final RasterRenderer renderer = new RasterRenderer(DEGREES, new ShaderSource("vertex", "fragment")) {
            @Override
            public void onTileRemoved(DataTile dataTile) {
                removed.add(dataTile);
            }
        };
        renderer.initialize(config());
        // The cache here holds only one tile, unlike startManager's 64. That is enough for the
        // time change below to push the T1 tile out.
        final DefaultTileManager manager = new DefaultTileManager(renderer, new CurrentZoomTileDownloadCalculator(0, 0),
            1, false, false);
        manager.setLoadingStateHolder(new LayerLoadingStateHolder(new AbstractLayer<RasterRenderer>("raster", renderer) {
        }, new EventBus()));
        manager.setProductInfo(product(4, 4), RasterTile.RASTER_TYPE);
        // A zoom-0 view of the whole world wants exactly the single zoom-0 tile.
        manager.updateScreenBounds(new ScreenBounds(LatLngBounds.WORLD, 0));
        final Tile world = Tile.fromCoordinates(0, 0, 0);

        manager.setCurrentTime(T1, 0);
        manager.setLoadingTime(T1, 0);
        // The tile is loaded for T1 while both the current and the loading time are T1.
        manager.onMapTileDataLoaded(world, RasterTile.RASTER_TYPE, NativeBuffer.allocate(4 * 4 * 4), T1, null);
        assertTrue(manager.isTileLoaded(world, RasterTile.RASTER_TYPE, T1));
        manager.setCurrentTime(T2, 0);
        manager.setLoadingTime(T2, 0);

        // Moving to T2 alone, without any T2 data, removes the T1 tile from the renderer. It also
        // makes the manager report that tile as no longer loaded.
        assertEquals(1, removed.size());
        assertEquals(T1, removed.get(0).getCurrentTime());
        assertFalse(manager.isTileLoaded(world, RasterTile.RASTER_TYPE, T1));
        renderer.destroyGraphics();
    }

    @Test
    public void emptyDataForAFinerZoomIsKeptOnItsTile() {
        final RasterRenderer renderer = new RasterRenderer(DEGREES, new ShaderSource("vertex", "fragment"));
        // The view sits at zoom 0, while the data below arrives for a zoom-1 tile.
        final DefaultTileManager manager = startManager(renderer, 0);
        final Tile finer = Tile.fromCoordinates(0, 0, 1);

        // No buffer is passed, yet the finer tile is still reported as loaded for T1.
        manager.onMapTileDataEmpty(finer, RasterTile.RASTER_TYPE, T1, null);
        assertTrue(manager.isTileLoaded(finer, RasterTile.RASTER_TYPE, T1));
        renderer.destroyGraphics();
    }

    @Test
    public void retryingFailedTilesLetsEveryBucketFinish() {
        final List<DataTile> added = new ArrayList<>();
        final RasterRenderer renderer = new RasterRenderer(DEGREES, new ShaderSource("vertex", "fragment")) {
            @Override
            public void addTiles(Iterable<DataTile> tiles) {
                for (DataTile tile : tiles) {
                    added.add(tile);
                }
                super.addTiles(tiles);
            }
        };
        // The target zoom is 2, and the four zoom-1 tiles form the coarser bucket.
        final DefaultTileManager manager = startManager(renderer, 2);
        final Iterator<Tile> coarser = Tile.tilesInBounds(LatLngBounds.WORLD, 1).iterator();

        // a coarser bucket exists beside the target one, and a target tile is still loading
        load(manager, coarser.next());
        // Retrying failed tiles here, between the first and the remaining coarse loads, must not
        // stop the rest of the bucket from completing.
        manager.updateFailedTiles();
        while (coarser.hasNext()) {
            load(manager, coarser.next());
        }
        // All four zoom-1 tiles reached the renderer through addTiles.
        assertEquals(4, added.size());
        for (Tile tile : Tile.tilesInBounds(LatLngBounds.WORLD, 2)) {
            load(manager, tile);
        }
        // The 16 zoom-2 tiles of the world add to the 4 coarse ones.
        assertEquals(4 + 16, added.size());
        renderer.destroyGraphics();
    }

    /**
     * Shared setup: an initialized renderer and a manager with room for 64 tiles. It has product
     * info, a world view at the given zoom, and T1 as both current and loading time.
     */
    private static DefaultTileManager startManager(RasterRenderer renderer, int zoom) {
        renderer.initialize(config());
        final DefaultTileManager manager = new DefaultTileManager(renderer, new CurrentZoomTileDownloadCalculator(0, 0),
            64, false, false);
        manager.setLoadingStateHolder(new LayerLoadingStateHolder(new AbstractLayer<RasterRenderer>("raster", renderer) {
        }, new EventBus()));
        manager.setProductInfo(product(4, 4), RasterTile.RASTER_TYPE);
        manager.updateScreenBounds(new ScreenBounds(LatLngBounds.WORLD, zoom));
        manager.setCurrentTime(T1, 0);
        manager.setLoadingTime(T1, 0);
        return manager;
    }

    /**
     * Loads one tile for T1 with a 4 * 4 * 4 byte buffer.
     */
    private static void load(DefaultTileManager manager, Tile tile) {
        manager.onMapTileDataLoaded(tile, RasterTile.RASTER_TYPE, NativeBuffer.allocate(4 * 4 * 4), T1, null);
    }

    @Test
    public void timeFinderFindsTheNearestTimeEveryCacheCoversAtSomeLevel() {
        // radar holds the zoom-1 tile at T1 and T2 and the world tile at T3. motion holds the
        // world tile at T1, the world tile at T2 not loaded, and the zoom-1 tile at T3.
        final TileLruCacheManager<DataTile> radar = new TileLruCacheManager<>(new TileEvictingLruCache<DataTile>(10));
        final TileLruCacheManager<DataTile> motion = new TileLruCacheManager<>(new TileEvictingLruCache<DataTile>(10));
        final Tile tile = Tile.tilesInBounds(BOUNDS, 1).iterator().next();
        final Tile world = Tile.fromCoordinates(0, 0, 0);
        put(radar, tile, T1, true);
        put(radar, tile, T2, true);
        put(radar, world, T3, true);
        put(motion, world, T1, true);
        put(motion, world, T2, false);
        put(motion, tile, T3, true);
        final TileTimeFinder finder = new TileTimeFinder(Arrays.asList(radar, motion));

        // At level 1, T2 fails because motion's T2 world tile is not loaded. T1 succeeds: radar
        // has the zoom-1 tile and motion has a loaded world tile.
        assertEquals(Long.valueOf(T1), finder.findLoadedTimeAtOrBefore(BOUNDS, 1, T2 + 1));
        // Searching upward from just after T1 skips T2 for the same reason. At T3, radar's world
        // tile and motion's zoom-1 tile both count.
        assertEquals(Long.valueOf(T3), finder.findLoadedTimeAtOrAfter(BOUNDS, 1, T1 + 1));
        assertEquals(Long.valueOf(T3), finder.findLoadedTimeAtOrBefore(BOUNDS, 1, T3));
        // Nothing is loaded before T1, so the search gives null.
        assertNull(finder.findLoadedTimeAtOrBefore(BOUNDS, 1, T1 - 1));
        // At level 0, motion only holds a zoom-1 tile at T3, and that tile does not count for
        // level 0.
        assertNull("a coarser level does not cover a finer one", finder.findLoadedTimeAtOrAfter(BOUNDS, 0, T3));
    }

    /**
     * Calling markDataEmpty on a tile makes it count as loaded, while a tile put with loaded false
     * stays in the cache but does not count. Each tile is keyed by tile and time.
     */
    private static void put(TileLruCacheManager<DataTile> cache, Tile tile, long time, boolean loaded) {
        final DataTile dataTile = new BitmapDataTile(4, 4, tile.getX(), tile.getY(), tile.getZoom(), time, null);
        if (loaded) {
            dataTile.markDataEmpty(1);
        }
        cache.put(new TileTimeKey(tile, time), dataTile);
    }
}
