/*
 * Adapts a MapTile to the DataTile interface by forwarding nearly every call to the wrapped tile,
 * so native lifecycle, grid position, size, zoom, times, load state and data slots all live in
 * that MapTile. The wrapper keeps no state beyond the reference itself, and markAdded and getData
 * do not reach the tile.
 */
package com.weather.pangea.render.tile;

import com.weather.pangea.graphics.MapTile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * Wraps an instance of {@link MapTile} so that it can be used as a {@link DataTile}.
 *
 */
public class MapTileWrapper implements DataTile {
    /**
     * Never null, as the constructor checks; getMapTile hands out this same reference, so changes
     * made through it show in every forwarding method.
     */
    private final MapTile mapTile;

    /**
     * @param mapTile data source for this tile
     * @throws NullPointerException if mapTile is null
     */
    public MapTileWrapper(final MapTile mapTile) {
        // Fails with NullPointerException here rather than on a later forwarded call.
        this.mapTile = Preconditions.checkNotNull(mapTile, "mapTile cannot be null.");
    }

    /**
     * @return the underlying map tile
     */
    public MapTile getMapTile() {
        return mapTile;
    }

    @Override
    public void createNative() {
        mapTile.createNative();
    }

    @Override
    public void destroy() {
        mapTile.destroy();
    }

    @Override
    public int getX() {
        return mapTile.getX();
    }

    @Override
    public int getY() {
        return mapTile.getY();
    }

    @Override
    public int getWidth() {
        return mapTile.getWidth();
    }

    @Override
    public int getHeight() {
        return mapTile.getHeight();
    }

    @Override
    public int getZoom() {
        return mapTile.getZoom();
    }

    @Override
    public long getCurrentTime() {
        return mapTile.getCurrentTime();
    }

    @CheckForNull
    @Override
    public Long getRunTime() {
        // Null passes straight through when the wrapped tile has no run time.
        return mapTile.getRunTime();
    }

    @Override
    public void setRunTime(@Nullable final Long runTime) {
        mapTile.setRunTime(runTime);
    }

    @Override
    public boolean isLoaded() {
        return mapTile.isLoaded();
    }

    @Override
    public boolean needsAdd() {
        // Answers from the wrapped tile alone, so the markAdded below leaves this result
        // unchanged.
        return mapTile.needsAdd();
    }

    @Override
    public void markAdded() {
        // do nothing
    }

    @Override
    public void setData(final int dataSlot, final NativeBuffer data) {
        mapTile.setData(dataSlot, data);
    }

    @Override
    public void markDataEmpty(final int dataSlot) {
        mapTile.markDataEmpty(dataSlot);
    }

    @Override
    public boolean isDataEmpty() {
        return mapTile.isDataEmpty();
    }

    @CheckForNull
    @Override
    public NativeBuffer getData(final int dataSlot) {
        return null;
    }

}
