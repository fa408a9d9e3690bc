package com.weather.pangea.dal;

import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductInfo;

import java.util.Collection;
import java.util.Map;

/**
 * Where layers get their data: the products' info and their tiles.
 *
 * @param <TileDataT> the type of the tile data
 */
public interface DataProvider<TileDataT> {

    /**
     * Fetches the current info of the products and hands it to the callback.
     */
    <UserDataT> void refreshProductInfo(Collection<ProductIdentifier> products,
                                        FetchCallback<Map<ProductIdentifier, ProductInfo>, ? super UserDataT> callback,
                                        UserDataT userData);

    /**
     * Downloads the tiles the calculator picks from the request, skipping those the filterer finds
     * no longer needed, and hands the results to the receiver.
     */
    <UserDataT> void downloadTiles(TileRequest request,
                                   TileReceiver<TileDataT, ? super UserDataT> receiver,
                                   TileRequestFilterer<? super UserDataT> filterer,
                                   TileDownloadCalculator calculator,
                                   UserDataT userData);
}
