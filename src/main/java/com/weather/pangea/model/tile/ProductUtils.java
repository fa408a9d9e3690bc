package com.weather.pangea.model.tile;

import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.geom.TileGrid;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class ProductUtils {

    private ProductUtils() {}

    /**
     * Calculate the size in pixels required to display data from the given dataset
     * to cover the given area.
     *
     * @param level the required level of detail
     * @param productInfo the product, with its meta data
     * @param tileBounds the bounds of the area
     * @return the amount of pixels the product will need to be rendered
     */
    public static int getPixelCountToCoverBounds(int level, ProductInfo productInfo, LatLngBounds tileBounds) {
        ProductMetaData md = productInfo.getMetaData();
        TileGrid grid = Tile.tilesInBounds(tileBounds, level);
        // For example, 256x256 tiles over a 3x2 grid give 256*3*256*2 = 393216 pixels. Int math
        // can overflow for very large grids.
        return md.getTileWidth() * grid.getWidth() * md.getTileHeight() * grid.getHeight();
    }

    /**
     * Clamp the level of detail to the limits of the dataset.
     *
     * @param levelOfDetail the level of detail that needs to be clamped to fit the limits of the dataset
     * @param productInfo the product, with its meta data
     *
     * @return a level of detail between the minimum and maximum level of detail of the product
     */
    public static int clampLevelOfDetail(int levelOfDetail, ProductInfo productInfo) {
        ProductMetaData metaData = productInfo.getMetaData();
        // If the maximum were below the minimum, the maximum would win; the metadata builder
        // prevents that case.
        return Math.min(Math.max(levelOfDetail, metaData.getMinimumLevelOfDetail()), metaData.getMaximumLevelOfDetail());
    }

}
