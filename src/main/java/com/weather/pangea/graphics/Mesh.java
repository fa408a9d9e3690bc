package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A Mesh is a collection of {@link VertexData} and associated indices to be used by a {@link RenderPrimitive}
 * <p>
 * A Mesh is owned by a {@link MapGraphics} Instance and can only be used with that instance
 */
@NotThreadSafe
public class Mesh {

    /**
     * Each index is stored as a 16 bit unsigned value, two bytes per entry.
     */
    public static final int SIZE_OF_CHAR = 2;

    private final int meshRef;
    private long graphicsHandle;

    static {
        LibraryLoader.loadLibrary();
    }

    //This constructor should not be called directly. Use MapGraphics.createMesh();.
    Mesh(int meshRef, long graphicsHandle) {
        this.meshRef = meshRef;
        this.graphicsHandle = graphicsHandle;
    }

    /**
     * Copies passed in VertexData into a buffer which is sent to the MapGraphics library
     * @param vertexData a collection of VertexData
     */
    public void setBufferVertexData(List<? extends VertexData> vertexData) {
        // clearGraphics sets the handle to 0 once the owning graphics is destroyed, so every
        // native call first checks it.
        if (graphicsHandle == 0) {
            throw new IllegalStateException("Cannot use mesh after MapsGraphics that created it has been destroyed");
        }
        // An empty list still sends a zero length direct buffer with count and size 0, so the
        // native side can clear the mesh.
        if (vertexData.isEmpty()) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(0);
            setBufferVertexData(graphicsHandle, meshRef, byteBuffer, 0, 0);
        } else {
            // The first element fixes the stride; for example 10 vertices of 12 bytes allocate 120
            // bytes.
            int vertexSize = vertexData.get(0).getSize();
            final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexData.size() * vertexSize);
            byteBuffer.order(ByteOrder.nativeOrder());
            for (VertexData vertexDatum : vertexData) {
                // A different size would overrun or underfill the buffer sized from the first
                // element, so the method stops before sending.
                if (vertexDatum.getSize() != vertexSize) {
                    throw new IllegalArgumentException("Not all elements had the same size");
                }
                vertexDatum.put(byteBuffer);
            }
            setBufferVertexData(graphicsHandle, meshRef, byteBuffer, vertexData.size(), vertexSize);
        }
    }

    /**
     * Copies passed in int array into a buffer which is sent to the MapGraphics library as unsigned shorts
     * @param indices an array of integers, written in native byte order
     */
    public void setBufferIndexData(int... indices) {
        if (graphicsHandle == 0) {
            throw new IllegalStateException("Cannot use mesh after MapsGraphics that created it has been destroyed");
        }
        // For example 6 indices take 12 bytes.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(indices.length * SIZE_OF_CHAR);
        buffer.order(ByteOrder.nativeOrder());
        final CharBuffer charBuffer = buffer.asCharBuffer();
        for (int indice : indices) {
            // The cast keeps only the low 16 bits, so values above 65535 or below 0 wrap around.
            charBuffer.put((char) indice);
        }
        // The CharBuffer view writes through to the same memory, so buffer already holds the data
        // even though its own position is unchanged.
        setBufferIndexData(graphicsHandle, meshRef, buffer, indices.length);
    }

    void clearGraphics() {
        graphicsHandle = 0;
    }

    /**
     * Destroys and frees the Mesh to be re-used by the MapGraphics library
     */
    public void destroy() {
        // There is no guard against calling destroy twice; only a destroyed graphics owner is
        // rejected.
        if (graphicsHandle == 0) {
            throw new IllegalStateException("Cannot destroy mesh after MapsGraphics that created it has been destroyed");
        }
        destroy(graphicsHandle, meshRef);
    }

    int getMeshRef() {
        return meshRef;
    }

    long getGraphicsHandle() {
        return graphicsHandle;
    }

    @VisibleForTesting
    static native void setBufferVertexData(long handle, int meshRef, ByteBuffer vertexBuffer, int elementCount, int elementSize);

    @VisibleForTesting
    static native void setBufferIndexData(long handle, int meshRef, ByteBuffer indexBuffer, int indexCount);

    @VisibleForTesting
    static native void destroy(long handle, int meshRef);

}
