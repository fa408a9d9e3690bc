package com.weather.pangea.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric, like the renderer tests, so the engine library binds to one class loader. */
@RunWith(RobolectricTestRunner.class)
public class NativeBufferTest {

    @Test
    public void allocatesNativeMemoryOfTheAskedSizeUntilDestroyed() {
        final NativeBuffer nativeBuffer = NativeBuffer.allocate(64);
        final ByteBuffer buffer = nativeBuffer.getBuffer();
        assertTrue(buffer.isDirect());
        assertEquals(64, buffer.capacity());
        buffer.putLong(56, 0x0123456789ABCDEFL);
        assertEquals(0x0123456789ABCDEFL, nativeBuffer.getBuffer().getLong(56));

        nativeBuffer.destroy();
        nativeBuffer.destroy();
        try {
            nativeBuffer.getBuffer();
            fail("a destroyed buffer cannot be used");
        } catch (IllegalStateException expected) {
            // destroyed
        }
    }
}
