package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

/**
 * A layer of placed map tiles that operates in map space, but is rendered with projection into the provided camera.
 */
public class MapTileLayer extends Layer {

    /**
     * Creates a new MapTileLayer. Map coordinates use a three dimensional to two dimensional translation that is provided by either
     * projection matrix of a {@link com.weather.pangea.graphics.Camera2d} or {@link com.weather.pangea.graphics.Camera3d}.
     */
    public MapTileLayer() {
        super(create());
    }

    protected MapTileLayer(long handle) {
        super(handle);
    }

    /**
     * Adds a map tile to this layer
     *
     * @param mapTile tile to add
     */
    public void addMapTile(MapTile mapTile) {
        // A handle of 0 means the tile's native object was never created, so there is nothing to
        // pass to the native layer; this method throws, while the placeholder variant returns
        // silently.
        if (mapTile.getHandle() == 0) {
            throw new IllegalArgumentException("Cannot add non created tile");
        }
        // The tile object is passed along with its handle so native code can call back into this
        // Java instance.
        addMapTile(getHandle(), mapTile.getHandle(), mapTile);
        // Recorded only after the native add returns, so a tile whose add threw is never marked as
        // owned by this layer.
        mapTile.setOwningLayerHandle(getHandle());
    }

    /**
     * Sets the length of time that an old tile fades away when displaying a new placeholder tile. If this value is 0 then the placeholder
     * tile immediately becomes the main display tile.
     *
     * @param timeMs time in milliseconds
     */
    public void setPlaceholderTransitionTime(final float timeMs) {
        setPlaceholderTransitionTime(getHandle(), timeMs);
    }

    /**
     * Adds a map tile to this layer with a in-complete placeholder
     *
     * @param mapTile            final tile to upload complete data too
     * @param mapTilePlaceholder placeholder mapTile to use until the final tile data is available
     * @param placeholderRect    rect to use when rendering the placeholder texture (as opposed to drawing it in full)
     */
    public void addMapTileWithPlaceholder(MapTile mapTile, MapTile mapTilePlaceholder, MapRect placeholderRect) {
        // Unlike addMapTile, a missing handle on either tile is ignored without an exception, and
        // the tile gets no owning layer.
        if (mapTile.getHandle() == 0) {
            // Cannot add non created tile
            return;
        }

        if (mapTilePlaceholder.getHandle() == 0) {
            // Cannot use non created placeholder tile
            return;
        }

        // The rect is passed as top, right, bottom, left, the same clockwise order the tile create
        // calls use.
        addMapTileWithPlaceholder(
                getHandle(),
                mapTile.getHandle(),
                mapTilePlaceholder.getHandle(),
                placeholderRect.getTop(),
                placeholderRect.getRight(),
                placeholderRect.getBottom(),
                placeholderRect.getLeft()
        );
        mapTile.setOwningLayerHandle(getHandle());
    }

    @VisibleForTesting
    static native long create();

    @VisibleForTesting
    static native void addMapTile(long handle, long tileHandle, MapTile mapTile);

    @VisibleForTesting
    static native void addMapTileWithPlaceholder(
            long handle,
            long tileHandle,
            long placeholderTileHandle,
            float top,
            float right,
            float bottom,
            float left
    );

    @VisibleForTesting
    static native void setPlaceholderTransitionTime(long handle, float timeMs);
}
