/*
 * Wraps a nonzero native layer handle and forwards level-of-detail, time and teardown calls to
 * static native functions keyed by that handle. The static initializer loads the native library
 * when the class initializes, before any constructor runs. needsUpdate combines a Java-side
 * animation flag with the native answer.
 */
package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import net.jcip.annotations.NotThreadSafe;

/**
 * Layer represents a single renderable object backed by a native handle.
 */
@NotThreadSafe
public abstract class Layer {

    private final long handle;

    private boolean animated = false;

    static {
        LibraryLoader.loadLibrary();
    }

    protected Layer(long handle) {
        // A zero handle is refused, so every later native call receives a nonzero handle.
        if (handle == 0L) {
            throw new IllegalArgumentException("Cannot create layer with a null reference");
        }
        this.handle = handle;
    }

    public void setLodToRender(int level) {
        setLod(handle, level);
    }

    public void setCurrentTime(long timestamp, long duration) {
        setCurrentTime(handle, timestamp, duration);
    }

    public void removeTime(long timestamp) {
        removeTime(handle, timestamp);
    }

    protected long getHandle() {
        return handle;
    }

    public void setOpacity(float opacity) {
        // nothing to do
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean needsUpdate() {
        // An animated layer reports true without querying native code; otherwise the native state
        // decides.
        return animated || needsUpdate(handle);
    }

    public void destroy() {
        destroy(handle);
    }

    @VisibleForTesting
    static native void setLod(long handle, int level);

    @VisibleForTesting
    static native void setCurrentTime(long handle, long timestamp, long duration);

    @VisibleForTesting
    static native void removeTime(long handle, long timestamp);

    @VisibleForTesting
    static native boolean needsUpdate(long handle);

    @VisibleForTesting
    static native void destroy(long handle);
}
