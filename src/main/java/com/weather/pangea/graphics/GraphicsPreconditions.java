package com.weather.pangea.graphics;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Checks on the buffers handed to the native graphics engine, which reads them in place.
 */
@Immutable
final class GraphicsPreconditions {

    private GraphicsPreconditions() {
        // static use only
    }

    /**
     * Checks that the buffer is direct (native memory the engine can read) and holds exactly one
     * image of the given size.
     *
     * @param buffer the image data
     * @param width image width in pixels
     * @param height image height in pixels
     * @param bytesPerPixel bytes of one pixel, e.g. 4 for RGBA bytes
     * @throws IllegalArgumentException if the buffer is not direct or not width * height *
     *     bytesPerPixel bytes long
     */
    static void validateBufferIsNativeAndCorrectSize(ByteBuffer buffer, int width, int height, int bytesPerPixel) {
        // A heap buffer has no fixed native address, so the engine could not read it in place.
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("buffer must be a direct (native) buffer");
        }
        // Widened to long so the product cannot overflow int, e.g. 32768 × 32768 × 4 is 2^32.
        final long expected = (long) width * height * bytesPerPixel;
        // Checks capacity, so position and limit are ignored.
        if (buffer.capacity() != expected) {
            throw new IllegalArgumentException("buffer holds " + buffer.capacity() + " bytes; " + width + "x" + height
                    + " pixels of " + bytesPerPixel + " bytes need " + expected);
        }
    }
}
