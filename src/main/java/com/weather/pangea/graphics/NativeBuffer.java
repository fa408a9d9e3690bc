package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class NativeBuffer {

    private final ByteBuffer buffer;

    static {
        LibraryLoader.loadLibrary();
    }

    /**
     * The flag makes destroy idempotent, so an explicit destroy followed by finalization frees the
     * native memory only once.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    private NativeBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Allocates a native byte buffer from the native heap. A {@link ByteBuffer} wrapper is provided around the raw native allocated memory.
     * All memory allocated this way must be destroyed with {@link #destroy()} for the memory to be cleaned up.
     *
     * @param initialSize initial size in bytes for the buffer to be allocated with
     * @return a new NativeBuffer instance with an allocated byte buffer.
     */
    public static NativeBuffer allocate(int initialSize) {
        // The memory comes from a native allocation rather than the Java heap and is not freed by
        // garbage collection of the buffer itself.
        return new NativeBuffer(allocateBuffer(initialSize));
    }

    /**
     * Same as {@link #destroy()}, but called by the Garbage Collector.
     *
     * @throws Throwable on error.
     */
    @Override
    protected void finalize() throws Throwable {
        // This is a fallback for buffers that were never destroyed explicitly; finalizer timing is
        // not guaranteed.
        destroy();
        super.finalize();
    }

    /**
     * Destroyed memory allocated via the {@link #allocate(int)} method.
     */
    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            deallocateBuffer(buffer);
        }
    }

    /**
     * Must not be used after {@link #destroy()} has been called.
     *
     * @return A {@link ByteBuffer} of the size passed to the {@link #allocate(int)} method.
     */
    public ByteBuffer getBuffer() {
        // The check only covers access through this method; a ByteBuffer reference fetched earlier
        // still points at the freed memory.
        if (destroyed.get()) {
            throw new IllegalStateException("Cannot use buffer after it has been destroyed");
        }
        return buffer;
    }

    @Override
    public String toString() {
        return "NativeBuffer{" +
                "buffer=" + buffer +
                '}';
    }

    @VisibleForTesting
    static native ByteBuffer allocateBuffer(int initialSize);

    @VisibleForTesting
    static native void deallocateBuffer(ByteBuffer buffer);
}
