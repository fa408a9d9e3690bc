/*
 * Base for a map tile backed by a native object: fixed bounds, size, grid position, zoom and time
 * come in through the constructor, and a subclass's create() supplies the native handle when
 * createNative() is called. Emptiness is tracked in Java, so a tile marked empty reports itself
 * loaded and never asks to be added, without consulting native state. destroy() releases the
 * native tile together with the owning layer handle that its layer set.
 */
package com.weather.pangea.graphics;

import android.support.annotation.CallSuper;
import android.support.annotation.VisibleForTesting;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public abstract class MapTile {

    static {
        LibraryLoader.loadLibrary();
    }

    /**
     * Zero until createNative() runs and zero again after destroy().
     */
    private long handle;

    private final MapRect bounds;
    private final MapRect screenBounds;
    private final long currentTime;
    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final int zoom;
    @Nullable
    private Long runTime;

    /**
     * Zero unless a layer has set it; passed to the native destroy along with the tile handle.
     */
    private long owningLayerHandle;

    private boolean dataIsEmpty;

    protected MapTile(MapRect bounds, int width, int height, MapRect screenBounds, int x, int y, int zoom, long currentTime) {
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.screenBounds = screenBounds;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.currentTime = currentTime;
    }

    @CallSuper
    public void createNative() {
        // A second call throws, so one Java tile maps to at most one native tile at a time.
        if (handle != 0) {
            throw new IllegalStateException("MapTile has already been created");
        }
        handle = create();
    }

    public void destroy() {
        // Repeated calls do nothing once the handle is zero.
        if (handle != 0) {
            destroy(handle,owningLayerHandle);
            handle = 0;
        }
    }

    protected abstract long create();

    @VisibleForTesting
    static native void destroy(long tileHandle, long layerHandle);

    /**
     * Gets the pointer to this Map Tile.
     * @return a native tile handle.
     */
    protected long getHandle() {
        return handle;
    }

    public abstract void setData(int type, NativeBuffer buffer);

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public MapRect getBounds() {
        return bounds;
    }

    protected MapRect getScreenBounds() {return screenBounds;}

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }


    public long getCurrentTime() {
        return currentTime;
    }


    @VisibleForTesting
    static native boolean isLoaded(long tileHandle);

    public boolean isLoaded() {
        // An empty tile counts as loaded without a native query; otherwise the native tile
        // decides.
        return dataIsEmpty || isLoaded(handle);
    }

    @VisibleForTesting
    static native boolean needsAdd(long tileHandle);

    public boolean needsAdd() {
        // Short-circuits for empty tiles, so only tiles with data are asked whether they need
        // adding.
        return !dataIsEmpty && needsAdd(handle);
    }

    @CheckForNull
    public Long getRunTime() {
        return runTime;
    }

    public void setRunTime(@Nullable Long runTime) {
        this.runTime = runTime;
    }

    /**
     * Marks this MapTile as having no data.
     */
    public void markDataEmpty (int type) {
        // The type is ignored here; only the empty flag is set, and it is never cleared.
        dataIsEmpty = true;
    }

    /**
     * Returns true if the MapTile isn't associated with any data
     */
    public boolean isDataEmpty() {
        return dataIsEmpty;
    }

    void onAddedToLayer() {
    }

    void setOwningLayerHandle(long handle) {
        this.owningLayerHandle = handle;
    }
}
