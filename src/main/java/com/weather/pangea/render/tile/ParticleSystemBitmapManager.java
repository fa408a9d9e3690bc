package com.weather.pangea.render.tile;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.VisibleForTesting;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * Handles assembling map tiles into a bitmap so it can be used as the texture that the {@link ParticleUpdater} gets
 * the particle colors from.
 *
 * Keeps track of time and level of detail. This makes sure that the assembled bitmap is assembled using the correct
 * call order and that {@link DataTile#markAdded()} is called as soon as possible.
 *
 */
@NotThreadSafe
class ParticleSystemBitmapManager {
    /**
     * Gray
     */
    private static final int DEFAULT_COLOR_VALUE = 0xFF808080;

    /**
     * Builders are keyed by time, then by zoom, so each time and level of detail keeps its own
     * bitmap.
     */
    private final LongSparseArray<SparseArray<TiledBitmapBuilder>> imageBuilders =
        new LongSparseArray<SparseArray<TiledBitmapBuilder>>();
    /**
     * Minus one means unset; getCurrentBitmap returns null until both the time and the level of
     * detail are set.
     */
    private int levelOfDetail = -1;
    private long currentTime = -1;
    private long displayedTime = -1;
    private int displayedLevelOfDetail = -1;
    private LatLngBounds bounds = LatLngBounds.WORLD;

    /**
     * Sets the bounds of the renderer so data tiles are not added unnecessarily. The bounds is typically
     * set to match the clip bounds of the {@link com.weather.pangea.graphics.MapGraphics.ParticleSystem}.
     *
     * @param bounds bounds for the data tiles that get added to the renderer
     * @throws NullPointerException if bounds is null
     */
    void setBounds(final LatLngBounds bounds) {
        this.bounds = Preconditions.checkNotNull(bounds, "bounds cannot be null.");
    }

    /**
     * Removes all images from the given time.
     *
     * @param time runtime
     */
    void removeTime(final long time) {
        imageBuilders.delete(time);
    }

    /**
     * Sets the currently displayed level of detail.
     *
     * @param levelOfDetail current zoom level of the map
     */
    void setLevelOfDetail(final int levelOfDetail) {
        this.levelOfDetail = levelOfDetail;
    }

    /**
     * Sets the current time (timestamp).
     *
     * @param currentTime current time (timestamp)
     */
    void setCurrentTime(final long currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Adds tiles to be assembled into a bitmap. Tiles outside the bounds are marked as added and skipped.
     *
     * @param dataTile tile to be added
     */
    void addTile(final DataTile dataTile) {
        final int tileWidth = dataTile.getWidth();
        final int tileHeight = dataTile.getHeight();
        final int tileLod = dataTile.getZoom();
        final Tile tile = Tile.fromCoordinates(dataTile.getX(), dataTile.getY(), dataTile.getZoom());
        // The grid covers the tiles of the bounds at this tile's zoom; tiles outside it are marked
        // added so they are not offered again.
        final TileGrid grid = Tile.tilesInBounds(bounds, tileLod);
        if (!grid.contains(tile)) {
            dataTile.markAdded();
            return;
        }

        // For example, a 3 by 2 grid of 256-pixel tiles gives a 768 by 512 bitmap, and the tile at
        // grid position (1, 0) is drawn at pixel (256, 0).
        final int boundsWidth = tileWidth * grid.getWidth();
        final int boundsHeight = tileHeight * grid.getHeight();
        final Point tilePosition = grid.getPosition(tile);

        final int x = tilePosition.x * tileWidth;
        final int y = tilePosition.y * tileHeight;

        final TiledBitmapBuilder imageBuilder =
            findOrCreateImageBuilder(dataTile.getCurrentTime(), dataTile.getZoom(), boundsWidth, boundsHeight);
        // data slot holding the display colors
        final NativeBuffer bufferForDisplay = dataTile.getData(5);
        // Tiles without display data stay unmarked and can be added later.
        if (bufferForDisplay != null) {
            imageBuilder
                .addPixels(x, y, tileWidth, tileHeight, bufferForDisplay.getBuffer().asIntBuffer());

            dataTile.markAdded();
        }
    }

    /**
     * Returns the current bitmap if the bitmap has recently been changed.
     *
     * @return bitmap containing the colors of the newly loaded tiles.
     */
    @CheckForNull
    Bitmap getCurrentBitmap() {
        if (currentTime < 0 || levelOfDetail < 0) {
            return null;
        }
        final TiledBitmapBuilder imageBuilder = findImageBuilder(currentTime, levelOfDetail);
        // A bitmap is also rebuilt when the time or the level of detail changes, even if nothing
        // new was drawn into it.
        final boolean timeOrLodChanged = currentTime != displayedTime || levelOfDetail != displayedLevelOfDetail;

        if (imageBuilder != null && (imageBuilder.isDirty() || timeOrLodChanged)) {
            displayedLevelOfDetail = levelOfDetail;
            displayedTime = currentTime;
            return imageBuilder.build();
        } else {
            return null;
        }
    }

    /**
     * Gets the geographical boundaries for the bitmap.
     *
     * @return geographical bounds
     */
    LatLngBounds getCurrentBitmapBounds() {
        // Falls back to the configured bounds until some bitmap has been shown.
        if (displayedLevelOfDetail < 0) {
            return bounds;
        }
        final TileGrid grid = Tile.tilesInBounds(bounds, displayedLevelOfDetail);
        return grid.getBounds();
    }

    @VisibleForTesting
    protected TiledBitmapBuilder findOrCreateImageBuilder(
        final long time,
        final int zoom,
        final int width,
        final int height) {
        SparseArray<TiledBitmapBuilder> imageBuilderMap = imageBuilders.get(time);
        if (imageBuilderMap == null) {
            imageBuilderMap = new SparseArray<TiledBitmapBuilder>();
            imageBuilders.put(time, imageBuilderMap);
        }
        TiledBitmapBuilder imageBuilder = imageBuilderMap.get(zoom);
        if (imageBuilder == null) {
            // The size is fixed when the builder is created, so later tiles for the same time and
            // zoom must fit the same grid.
            imageBuilder = new TiledBitmapBuilder(width, height, DEFAULT_COLOR_VALUE, false);
            imageBuilderMap.put(zoom, imageBuilder);
        }
        return imageBuilder;
    }

    @CheckForNull
    @VisibleForTesting
    protected TiledBitmapBuilder findImageBuilder(final long time, final int zoom) {
        final SparseArray<TiledBitmapBuilder> imageBuilderMap = imageBuilders.get(time);
        if (imageBuilderMap != null) {
            final TiledBitmapBuilder imageBuilder = imageBuilderMap.get(zoom);
            if (imageBuilder != null) {
                return imageBuilder;
            }
        }
        return null;
    }

}
