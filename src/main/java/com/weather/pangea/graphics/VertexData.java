package com.weather.pangea.graphics;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Provides a generic interface for writing vertex data to a {@link ByteBuffer}.
 */
@Immutable
public interface VertexData {
    /**
     * @return The number of floats contained in this vertex.
     */
    public int getSize();

    /**
     * Write the data from this object to the given buffer.
     *
     * @param buffer ByteBuffer to write to. It is the responsibility of the caller to ensure that the buffer's byte
     *               order (see {@link java.nio.ByteBuffer#order(java.nio.ByteOrder)}) is equivalent to the byte
     *               order of the host.
     */
    public void put(ByteBuffer buffer);
}
