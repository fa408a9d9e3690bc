/*
 * Checks that RequestFilteredTileDownloader asks its filterer, for the given layer, before calling
 * its delegate. The delegate always returns COMPLETE and the filterer needs only product type 8,
 * so a type-8 tile comes back COMPLETE and a type-9 tile FILTERED. Tile parameters are borrowed
 * from TileResultCombinerTest.result(...).getTileDownloaded().
 */
package com.weather.pangea.dal;

import static org.junit.Assert.assertEquals;

import com.weather.pangea.graphics.NativeBuffer;

import org.junit.Test;

public class RequestFilteredTileDownloaderTest {

    @Test
    public void requestFilteredDownloaderSkipsOnlyTilesNoLongerNeeded() {
        TileDownloader<NativeBuffer> delegate = new TileDownloader<NativeBuffer>() {
            @Override
            public TileResult<NativeBuffer> download(TileDownloadParameters parameters, Object userData) {
                return new TileResult<>(parameters, TileResult.Status.COMPLETE, null);
            }
        };
        TileRequestFilterer<String> onlyType8 = new TileRequestFilterer<String>() {
            @Override
            public boolean isDownloadNeeded(TileDownloadParameters parameters, String layerId) {
                return parameters.getProductDownloadUnit().getProduct().getType() == 8;
            }
        };
        // The layer id "layer" is what the filterer receives with each tile's parameters.
        TileDownloader<NativeBuffer> downloader = new RequestFilteredTileDownloader<>(onlyType8, "layer", delegate);

        assertEquals(TileResult.Status.COMPLETE,
            downloader.download(TileResultCombinerTest.result(8, TileResult.Status.COMPLETE).getTileDownloaded(), "").getStatus());
        assertEquals(TileResult.Status.FILTERED,
            downloader.download(TileResultCombinerTest.result(9, TileResult.Status.COMPLETE).getTileDownloaded(), "").getStatus());
    }
}
