package com.weather.pangea.render.tile;

import android.util.SparseArray;

import com.weather.pangea.graphics.NativeBuffer;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * A {@link DataTile} that keeps its data in Java, one {@link NativeBuffer} per data slot, for
 * renderers that assemble the pixels themselves (the particle system builds its bitmap from slot
 * 5). It has no native resources.
 */
@NotThreadSafe
public class BitmapDataTile implements DataTile {

    private final int width;
    private final int height;
    private final int x;
    private final int y;
    private final int zoom;
    private final long currentTime;
    @Nullable
    private Long runTime;
    /**
     * Keyed by data slot; each slot owns its buffer until it is replaced or the tile is destroyed.
     */
    private final SparseArray<NativeBuffer> data = new SparseArray<>();
    /**
     * One flag for the whole tile: an empty slot marks every slot empty, and nothing resets it.
     */
    private boolean dataEmpty;
    private boolean added;

    /**
     * @param width the width of the tile's data in pixels
     * @param height the height of the tile's data in pixels
     * @param x the x location of the tile within its zoom level
     * @param y the y location of the tile within its zoom level
     * @param zoom zoom level of the tile
     * @param currentTime time of the tile's data
     * @param runTime model run time of the tile's data, or null
     */
    public BitmapDataTile(int width, int height, int x, int y, int zoom, long currentTime, @Nullable Long runTime) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.currentTime = currentTime;
        this.runTime = runTime;
    }

    /**
     * Does nothing: the data stays in its buffers.
     */
    @Override
    public void createNative() {
        // nothing native to create
    }

    @Override
    public void destroy() {
        for (int i = 0; i < data.size(); i++) {
            // Every buffer is freed. Afterwards getData returns null, and isLoaded is false unless
            // a slot came back empty.
            data.valueAt(i).destroy();
        }
        data.clear();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getZoom() {
        return zoom;
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    @CheckForNull
    @Override
    public Long getRunTime() {
        return runTime;
    }

    @Override
    public void setRunTime(@Nullable Long runTime) {
        this.runTime = runTime;
    }

    /**
     * Loaded once some slot holds data, or a slot came back empty.
     */
    @Override
    public boolean isLoaded() {
        // An empty slot counts as loaded, so no further loading is attempted for the tile.
        return dataEmpty || data.size() > 0;
    }

    @Override
    public boolean needsAdd() {
        // A tile is added once, and only with data and no empty slot. setData after markAdded does
        // not ask for another add.
        return !dataEmpty && data.size() > 0 && !added;
    }

    @Override
    public void markAdded() {
        added = true;
    }

    /**
     * Keeps the buffer for its slot, freeing one the slot held before.
     */
    @Override
    public void setData(int dataSlot, NativeBuffer buffer) {
        final NativeBuffer previous = data.get(dataSlot);
        // Putting the same buffer again must not free it, or the slot would hold a freed buffer.
        if (previous != null && previous != buffer) {
            previous.destroy();
        }
        data.put(dataSlot, buffer);
    }

    @Override
    public void markDataEmpty(int dataSlot) {
        // The slot is ignored; the flag covers the whole tile.
        dataEmpty = true;
    }

    @Override
    public boolean isDataEmpty() {
        return dataEmpty;
    }

    @CheckForNull
    @Override
    public NativeBuffer getData(int dataSlot) {
        return data.get(dataSlot);
    }
}
