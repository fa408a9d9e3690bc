/*
 * Robolectric tests of the radar renderers. A palette swap after a draw makes the layer need a new
 * render. A radar tile takes its size from the product, and only DBZ data, not PRECIP data, makes
 * it ready to add. For the advection renderer, a motion tile made by its motion renderer stays
 * unloaded when V is marked empty, loads once U arrives, and is added through the outer renderer.
 */
package com.weather.pangea.render.tile.radar;

import static com.weather.pangea.render.tile.RenderTestSupport.DEGREES;
import static com.weather.pangea.render.tile.RenderTestSupport.config;
import static com.weather.pangea.render.tile.RenderTestSupport.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.graphics.RadarMotionTile;
import com.weather.pangea.graphics.RadarTile;
import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadarRenderersTest {

    private static final long TIME = 1_500_000_000_000L;
    private static final ShaderSource SHADER = new ShaderSource("vertex", "fragment");

    /**
     * A 2 x 1 ARGB bitmap whose two pixels share one colour. Tests tell palettes apart by that
     * colour.
     */
    private static Bitmap palette(int color) {
        return Bitmap.createBitmap(new int[] {color, color}, 2, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void paletteSwapRedrawsTheLayer() {
        final SimpleRadarRenderer renderer = new SimpleRadarRenderer(DEGREES, SHADER, palette(Color.GREEN));
        renderer.initialize(config());
        // Drawing once clears the render flag. The true seen after setPalette therefore comes from
        // the palette swap alone.
        renderer.getMapGraphics().drawEx(0, 0, 1, 1, 1);
        assertFalse(renderer.isRenderNeeded());

        renderer.setPalette(palette(Color.RED));
        assertTrue(renderer.isRenderNeeded());
        renderer.destroyGraphics();
    }

    @Test
    public void radarTileIsSizedByTheProductAndLoadsFromDbzNotPrecip() {
        final SimpleRadarRenderer renderer = new SimpleRadarRenderer(DEGREES, SHADER, palette(Color.GREEN));
        renderer.initialize(config());
        // A non-square size, 8 x 4, shows that width and height each come from their own metadata
        // field.
        final DataTile tile = renderer.createTile(product(8, 4), Tile.fromCoordinates(0, 0, 1), TIME);
        tile.createNative();
        assertEquals(8, tile.getWidth());
        assertEquals(4, tile.getHeight());

        // PRECIP is first marked empty and then given 8 * 4 * 4 = 128 bytes. The tile stays
        // unloaded either way, since loading depends on DBZ.
        tile.markDataEmpty(RadarTile.PRECIP_TYPE);
        tile.setData(RadarTile.PRECIP_TYPE, NativeBuffer.allocate(8 * 4 * 4));
        assertFalse(tile.isLoaded());
        // DBZ data alone is enough to make the tile ready to add.
        tile.setData(RadarTile.DBZ_TYPE, NativeBuffer.allocate(8 * 4 * 4));
        assertTrue(tile.needsAdd());
        renderer.destroyGraphics();
    }

    @Test
    public void emptyVDataLeavesTheMotionTileWaitingForU() {
        final DefaultRadarAdvectionRenderer renderer =
                new DefaultRadarAdvectionRenderer(DEGREES, SHADER, SHADER, palette(Color.GREEN));
        renderer.initialize(config());
        // Motion tiles come from the inner motion renderer, yet the tile is added below through
        // the advection renderer itself.
        final TileRenderer motionRenderer = renderer.getRadarMotionRenderer();
        final DataTile motionTile = motionRenderer.createTile(product(2, 2), Tile.fromCoordinates(0, 0, 1), TIME);
        motionTile.createNative();

        // Marking V empty is not enough by itself; the tile loads only once U has arrived too.
        motionTile.markDataEmpty(RadarMotionTile.V_TYPE);
        assertFalse(motionTile.isLoaded());
        // 2 * 2 * 8 = 32 bytes, eight bytes for each of the four cells.
        motionTile.setData(RadarMotionTile.U_TYPE, NativeBuffer.allocate(2 * 2 * 8));
        assertTrue(motionTile.needsAdd());

        // The outer renderer accepts the motion tile and clears its needsAdd flag.
        renderer.addTiles(Collections.singletonList(motionTile));
        assertFalse(motionTile.needsAdd());
        renderer.destroyGraphics();
    }
}
