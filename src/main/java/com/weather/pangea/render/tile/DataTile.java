package com.weather.pangea.render.tile;

import com.weather.pangea.graphics.NativeBuffer;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

/**
 * One map tile of one time as a renderer holds it: the downloaded data for its data slots (product
 * types), whether it has all it needs (loaded), and whether it still has to be given to the
 * renderer (needs add). Made by {@link TileRenderer#createTile}.
 */
public interface DataTile {

    /**
     * Creates the tile's native resources, if it has any.
     */
    void createNative();

    /**
     * Frees the tile's resources, including the data it holds.
     */
    void destroy();

    /**
     * The tile's x position at its zoom level.
     */
    int getX();

    /**
     * The tile's y position at its zoom level.
     */
    int getY();

    /**
     * @return the width of the tile's data in pixels
     */
    int getWidth();

    /**
     * @return the height of the tile's data in pixels
     */
    int getHeight();

    /**
     * The zoom level at which the x and y positions are given.
     */
    int getZoom();

    /**
     * @return the time of the tile's data
     */
    long getCurrentTime();

    /**
     * @return the model run time of the tile's data, or null if it has none
     */
    @CheckForNull
    Long getRunTime();

    /**
     * Null means the data has no model run time, which getRunTime then returns.
     */
    void setRunTime(@Nullable Long runTime);

    /**
     * @return true once the tile has its data, or is known to have none
     */
    boolean isLoaded();

    /**
     * @return true while the tile is loaded with data and not yet added to the renderer
     */
    boolean needsAdd();

    /**
     * Records that the renderer has taken the tile's data.
     */
    void markAdded();

    /**
     * Gives the tile the data of one slot; the tile owns the buffer from then on.
     *
     * @param dataSlot the slot (product type) the data is for
     * @param data the data
     */
    void setData(int dataSlot, NativeBuffer data);

    /**
     * Records that a slot's data came back empty.
     *
     * @param dataSlot the slot (product type) with no data
     */
    void markDataEmpty(int dataSlot);

    /**
     * @return true if the tile has no data to show
     */
    boolean isDataEmpty();

    /**
     * @param dataSlot the slot (product type)
     * @return the data of the slot, or null if the tile does not hold it
     */
    @CheckForNull
    NativeBuffer getData(int dataSlot);
}
