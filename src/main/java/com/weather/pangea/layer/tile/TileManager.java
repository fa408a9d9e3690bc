package com.weather.pangea.layer.tile;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.layer.CleanupPolicy;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.internal.LayerLoadingStateHolder;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.List;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the tiles of a tile layer: takes the downloaded tile data, the times shown and loading and
 * the screen bounds, gives the tiles to the layer's renderer and keeps the layer's loading state.
 * The loading state holder must be set before any other call.
 */
public interface TileManager {

    void setLoadingStateHolder(LayerLoadingStateHolder loadingStateHolder);

    /**
     * @param productInfo the new info of a product of the layer
     * @param productType the product's type
     */
    void setProductInfo(ProductInfo productInfo, int productType);

    /**
     * Sets the time shown.
     *
     * @param time the time
     * @param frameDelay the time to the next frame while animating, else 0 (not every manager uses it)
     */
    void setCurrentTime(long time, long frameDelay);

    /**
     * Sets the time whose loading makes the layer's loading state; -1 for none.
     *
     * @param time the time
     * @param frameDelay the time to the next frame while animating, else 0 (not every manager uses it)
     */
    void setLoadingTime(long time, long frameDelay);

    /**
     * Sets the model run the layer's data comes from; tiles of another run are dropped.
     */
    void setRunTime(@Nullable Long runTime);

    /**
     * Drops the tiles of any time not among the given ones.
     */
    void removeTilesNotInTimes(List<Long> times);

    void destroy();

    void register(EventBus bus);

    void unregister(EventBus bus);

    void updateScreenBounds(ScreenBounds bounds);

    /**
     * The data of a tile for a product type and time has arrived; runTime may be null, and
     * setRunTime decides which run's tiles stay.
     */
    void onMapTileDataLoaded(Tile tile, int productType, NativeBuffer data, long time, @Nullable Long runTime);

    /**
     * The download finished, but the tile has no data for this time.
     */
    void onMapTileDataEmpty(Tile tile, int productType, long time, @Nullable Long runTime);

    /**
     * The tile counts as failed until updateFailedTiles counts it as loading again.
     */
    void onMapTileDataError(Tile tile, int productType, long time, @Nullable Long runTime);

    /**
     * @return true if the tile of the product type has its data for the time
     */
    boolean isTileLoaded(Tile tile, int productType, long time);

    /**
     * The state comes from the tiles of the time set by setLoadingTime.
     */
    LayerLoadingState getCurrentLoadingState();

    void trimCacheWithPolicy(CleanupPolicy cleanupPolicy);

    /**
     * Counts the tiles that failed as loading again, before they are downloaded again.
     */
    void updateFailedTiles();
}
