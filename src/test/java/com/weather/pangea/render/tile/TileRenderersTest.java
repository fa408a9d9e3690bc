/*
 * Robolectric tests of two tile renderers. The raster test follows one tile through creation,
 * loading from a raster buffer, the freeing of that buffer, adding to the renderer, and the render
 * flag being cleared by destroyGraphics. The particle test checks that a tile's pixels are copied
 * into a shared bitmap at the place its tile coordinates give. It reads that bitmap through a
 * bitmap manager subclass that keeps the builder the renderer used.
 */
package com.weather.pangea.render.tile;

import static com.weather.pangea.render.tile.RenderTestSupport.DEGREES;
import static com.weather.pangea.render.tile.RenderTestSupport.config;
import static com.weather.pangea.render.tile.RenderTestSupport.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.graphics.RasterTile;
import com.weather.pangea.render.ShaderSource;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileRenderersTest {

    /**
     * One fixed time serves as both the tile time and the renderer's current time, so the created
     * tile belongs to the frame being shown.
     */
    private static final long TIME = 1_500_000_000_000L;

    @Test
    public void rasterTileLoadsFromItsDataAndIsAddedToTheLayer() {
        final RasterRenderer renderer = new RasterRenderer(DEGREES, new ShaderSource("vertex", "fragment"));
        renderer.initialize(config());
        final DataTile tile = renderer.createTile(product(4, 4), Tile.fromCoordinates(1, 2, 3), TIME);
        tile.createNative();
        assertEquals(4, tile.getWidth());
        assertFalse(tile.isLoaded());

        // 4 * 4 * 4 = 64 bytes: a 4 x 4 tile at four bytes per RGBA pixel.
        final NativeBuffer rgba = NativeBuffer.allocate(4 * 4 * 4);
        tile.setData(RasterTile.RASTER_TYPE, rgba);
        assertTrue(tile.isLoaded());
        assertTrue(tile.needsAdd());
        // After setData the buffer must refuse access. fail() runs only if getBuffer returns
        // normally instead of throwing IllegalStateException.
        try {
            rgba.getBuffer();
            fail("the staging buffer is freed once the texture exists");
        } catch (IllegalStateException expected) {
            // freed
        }

        // Adding the tile clears its needsAdd flag and marks the layer for rendering.
        // destroyGraphics then clears that mark.
        renderer.addTiles(Collections.singletonList(tile));
        assertFalse(tile.needsAdd());
        assertTrue(renderer.isRenderNeeded());
        renderer.destroyGraphics();
        assertFalse(renderer.isRenderNeeded());
    }

    @Test
    public void particleBitmapPlacesEachTileAtItsGridPosition() {
        final CapturingBitmapManager bitmapManager = new CapturingBitmapManager();
        final ParticleSystemRenderer renderer =
                new ParticleSystemRenderer("<particles/>", new GraphicsWrapper(), bitmapManager);
        renderer.initialize(config());
        // Unlike the raster renderer, this one wants a render straight after initialize, before it
        // has any tile.
        assertTrue(renderer.isRenderNeeded());
        // The level of detail matches the tile's zoom of 1, so the bitmap spans 2 x 2 tiles of 2
        // px each, which gives the 4 x 4 size checked below.
        renderer.setLevelOfDetail(1);
        renderer.setCurrentTime(TIME, TIME);

        // zoom 1 covers the world with 2 x 2 tiles; tile (1, 0) is the top right quarter
        final DataTile tile = renderer.createTile(product(2, 2), Tile.fromCoordinates(1, 0, 1), TIME);
        // 2 * 2 * 4 = 16 bytes, room for four ints, one per pixel, written in row order.
        final NativeBuffer uvt = NativeBuffer.allocate(2 * 2 * 4);
        uvt.getBuffer().asIntBuffer().put(new int[] {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004});
        tile.setData(5, uvt);
        assertTrue(tile.needsAdd());
        renderer.addTiles(Collections.singletonList(tile));
        assertFalse(tile.needsAdd());

        final Bitmap bitmap = bitmapManager.builder.build();
        assertEquals(4, bitmap.getWidth());
        assertEquals(4, bitmap.getHeight());
        // Tile (1, 0) covers x 2..3 and y 0..1. The four ints land row by row: (2,0), (3,0),
        // (2,1), (3,1).
        assertEquals(0xFF000001, bitmap.getPixel(2, 0));
        assertEquals(0xFF000002, bitmap.getPixel(3, 0));
        assertEquals(0xFF000003, bitmap.getPixel(2, 1));
        assertEquals(0xFF000004, bitmap.getPixel(3, 1));
        // Pixels outside the tile keep the opaque grey fill. (0,0) is in the top left quarter and
        // (3,2) is in the bottom right quarter.
        assertEquals(0xFF808080, bitmap.getPixel(0, 0));
        assertEquals(0xFF808080, bitmap.getPixel(3, 2));
        renderer.destroyGraphics();
        tile.destroy();
    }

    /** Keeps the builder the renderer's tiles are assembled in. */
    private static final class CapturingBitmapManager extends ParticleSystemBitmapManager {
        /**
         * Null until the renderer first asks for a builder. After that it holds the latest builder
         * returned.
         */
        TiledBitmapBuilder builder;

        @Override
        protected TiledBitmapBuilder findOrCreateImageBuilder(long time, int zoom, int width, int height) {
            // Calls super so the real builder is still created and returned. This override only
            // records it.
            builder = super.findOrCreateImageBuilder(time, zoom, width, height);
            return builder;
        }
    }
}
