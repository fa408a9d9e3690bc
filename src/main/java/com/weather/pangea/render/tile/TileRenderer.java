package com.weather.pangea.render.tile;

import android.support.annotation.FloatRange;

import com.weather.pangea.geom.Tile;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.render.AnimatingRenderer;

import net.jcip.annotations.ThreadSafe;

/**
 * A TileRenderer is responsible for rendering tiles of data.
 */
@ThreadSafe
public interface TileRenderer extends AnimatingRenderer {

    /**
     * @return The level of detail that the renderer will show.
     */
    int getLevelOfDetail();

    /**
     * Sets the level of detail for which tiles will be added.
     *
     * @param levelOfDetail Zoom level for which tiles will be rendered
     */
    void setLevelOfDetail(int levelOfDetail);

    /**
     * Sets the opacity of the entire layer.
     *
     * @param opacity The value of the new opacity that will be applied to the entire layer. Range is [0.0, 1.0]
     */
    void setOpacity(@FloatRange(from=0.0,to=1.0) float opacity);

    /**
     * Returns the current opacity of the entire layer.
     *
     * @return The current level of opacity.
     */
    @FloatRange(from=0.0,to=1.0)
    float getOpacity();

    /**
     * Adds a tile with a placeholder.
     *
     * @param dataTile          {@link DataTile} instance intended to be rendered
     * @param placeholderTile   {@link DataTile} instance from the placeholder tile position
     */
    void addTileWithPlaceholder(DataTile dataTile, DataTile placeholderTile);

    /**
     * Adds an Iterable of {@link DataTile}s.
     *
     * @param tileIterator Iterable of {@link DataTile} instances intended to be rendered
     */
    void addTiles(Iterable<DataTile> tileIterator);

    /**
     * Creates a {@link DataTile} for the given product, tile and time.
     * <p>
     * This allows implementations to provide custom implementations of {@link DataTile}.
     *
     * @param productInfo  {@link ProductInfo} for which this tile will represent
     * @param tile         Tile entity that tile data must be within
     * @param dataTimeMillis Associated time for tile
     * @return The created {@link DataTile}
     */
    DataTile createTile(ProductInfo productInfo, Tile tile, long dataTimeMillis);

    /**
     * This method will apply any previously batched update operations.
     */
    void applyBatchUpdates();

    /**
     * @return Time in milliseconds that placeholder tiles transition to real tiles; < 0 disabled
     */
    int getPlaceholderTransitionTime();

    /**
     * Sets the time in milliseconds that it takes for placeholder tiles to transition and update with real tiles; < 0 disabled
     *
     * @param timeMillis Time in milliseconds to transition in/out tiles
     */
    void setPlaceholderTransitionTime(int timeMillis);

    /**
     * Called when a tile leaves the renderer so its resources can be released.
     */
    void onTileRemoved(DataTile dataTile);
}
