/*
 * Tests the lifetime of native memory: NativeBuffer allocation, access and destroy, and how tiles,
 * radar textures and render targets release or keep resources when they are replaced or reused.
 * The assertFreed helper relies on getBuffer throwing IllegalStateException once a buffer has been
 * destroyed.
 */
package com.weather.pangea.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric, like the renderer tests, so the engine library binds to one class loader. */
@RunWith(RobolectricTestRunner.class)
public class NativeBufferTest {

    private static final MapRect BOUNDS = new MapRect(1, 1, 0, 0);

    @Test
    public void allocatesNativeMemoryOfTheAskedSizeUntilDestroyed() {
        // A direct buffer of exactly 64 bytes.
        final NativeBuffer nativeBuffer = NativeBuffer.allocate(64);
        final ByteBuffer buffer = nativeBuffer.getBuffer();
        assertTrue(buffer.isDirect());
        assertEquals(64, buffer.capacity());
        // A long at offset 56 fills the last 8 bytes, 56 + 8 = 64; reading it through a second
        // getBuffer call shows that both views share the same memory.
        buffer.putLong(56, 0x0123456789ABCDEFL);
        assertEquals(0x0123456789ABCDEFL, nativeBuffer.getBuffer().getLong(56));

        nativeBuffer.destroy();
        // A second destroy must not throw.
        nativeBuffer.destroy();
        assertFreed(nativeBuffer);
    }

    @Test
    public void tileDataReplacedBeforeItsUploadIsFreed() {
        // Both tile kinds, each 2 × 2 pixels, go through the same replace-and-upload checks.
        final MapTile[] tiles = {new RasterTile(BOUNDS, 2, 2, BOUNDS, 0, 0, 0, 0), new RadarTile(BOUNDS, 2, 2, BOUNDS, 0, 0, 0, 0)};
        for (MapTile tile : tiles) {
            // 2 × 2 pixels at 4 bytes each makes 16 bytes.
            final NativeBuffer first = NativeBuffer.allocate(2 * 2 * 4);
            final NativeBuffer second = NativeBuffer.allocate(2 * 2 * 4);
            // type 1 is RasterTile.RASTER_TYPE and RadarTile.DBZ_TYPE
            tile.setData(1, first);
            // Setting data of the same type again frees the buffer it replaces at once.
            tile.setData(1, second);
            assertFreed(first);
            // Creating the native tile uploads the pending data, after which that buffer is freed
            // as well.
            tile.createNative();
            assertTrue(tile.isLoaded());
            assertFreed(second);
            tile.destroy();
        }
    }

    @Test
    public void newRadarDataFreesTheManagedTextureItReplaces() {
        final MapGraphics graphics = new MapGraphics(RuntimeEnvironment.getApplication().getAssets());
        final Texture texture = graphics.createTexture(2, 2, ByteBuffer.allocateDirect(2 * 2 * 4), null);
        final RadarTile tile = new RadarTile(BOUNDS, 2, 2, BOUNDS, 0, 0, 0, 0);
        tile.createNative();
        // The tile now holds a texture created through the graphics object.
        tile.replaceTexture(texture);

        tile.setData(RadarTile.DBZ_TYPE, NativeBuffer.allocate(2 * 2 * 4));
        // Setting new dBZ data frees the texture it replaces, and a freed texture reports a
        // reference of −1.
        assertEquals(-1, texture.getTextureRef());
        tile.destroy();
        graphics.destroy();
    }

    @Test
    public void renderCallbackSetAgainInItsCompletionHearsTheNextOne() {
        final MapGraphics graphics = new MapGraphics(RuntimeEnvironment.getApplication().getAssets());
        final RenderTarget target = graphics.createRenderTarget(2, 2, DataType.BYTE, false);
        // A one-element array, because the anonymous callback can only change state held in an
        // effectively final variable.
        final int[] completions = {0};
        target.setRenderCallback(new RenderCallback() {
            @Override
            public void onRenderCompletion(RenderTarget renderTarget) {
                completions[0]++;
                // The callback sets itself again while its own completion runs; the second
                // completion must still reach it.
                renderTarget.setRenderCallback(this);
            }
        });

        target.onRenderComplete();
        target.onRenderComplete();
        assertEquals(2, completions[0]);
        target.destroy();
        graphics.destroy();
    }

    /**
     * Passes only when getBuffer throws IllegalStateException.
     */
    private static void assertFreed(NativeBuffer nativeBuffer) {
        try {
            nativeBuffer.getBuffer();
            fail("a destroyed buffer cannot be used");
        } catch (IllegalStateException expected) {
            // destroyed
        }
    }
}
