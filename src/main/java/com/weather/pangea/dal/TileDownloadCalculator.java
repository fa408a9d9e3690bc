package com.weather.pangea.dal;

import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collection;
import java.util.Map;

/**
 * Decides which level of detail a product is shown at and which tiles a {@link TileRequest}
 * downloads: "ok" tiles (a coarse level shown while the target loads) and "target" tiles, each
 * on screen (visible) and around it (offscreen).
 */
public interface TileDownloadCalculator {

    /**
     * @return the level of detail to show the product at, or -1 when it is not to be shown
     */
    int getTargetLevelOfDetail(ProductInfo info, ScreenBounds bounds);

    /**
     * Tiles of the coarse level on screen, to show while the target level loads.
     */
    Collection<TileDownloadParameters> getOkVisibleDownloads(TileRequest request,
                                                             Map<ProductIdentifier, ProductInfo> productInfoMap);

    Collection<TileDownloadParameters> getOkOffscreenDownloads(TileRequest request,
                                                               Map<ProductIdentifier, ProductInfo> productInfoMap);

    /**
     * Tiles of the target level on screen.
     */
    Collection<TileDownloadParameters> getTargetVisibleDownloads(TileRequest request,
                                                                 Map<ProductIdentifier, ProductInfo> productInfoMap);

    /**
     * Tiles of the target level around the screen.
     */
    Collection<TileDownloadParameters> getTargetOffscreenDownloads(TileRequest request,
                                                                   Map<ProductIdentifier, ProductInfo> productInfoMap);
}
