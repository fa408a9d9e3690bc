/*
 * Keeps a private copy of vertex floats, writes them into byte buffers, and compares and hashes
 * instances by exact class and array contents.
 */
package com.weather.pangea.graphics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class FloatVertexData implements VertexData {

    protected static final int SIZE_OF_FLOAT = 4;

    protected final float[] vertexData;

    protected FloatVertexData(float... vertexData) {
        // The copy stops later changes to the caller's array from altering this value.
        this.vertexData = Arrays.copyOf(vertexData, vertexData.length);
    }

    @Override
    public int getSize() {
        return vertexData.length * SIZE_OF_FLOAT;
    }

    @Override
    public void put(ByteBuffer destination) {
        // The float view starts at the buffer's position but moves separately, so the byte
        // position is advanced here by getSize, e.g. 12 for three floats.
        destination.asFloatBuffer().put(vertexData);
        ((Buffer) destination).position(destination.position() + getSize());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class check stops different subclasses with equal floats from comparing equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        FloatVertexData that = (FloatVertexData) obj;
        return Arrays.equals(vertexData, that.vertexData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(vertexData);
    }
}
