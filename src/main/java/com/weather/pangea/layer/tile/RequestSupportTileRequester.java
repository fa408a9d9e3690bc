package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.graphics.NativeBuffer;

import javax.annotation.CheckForNull;

/**
 * A {@link TileRequester} that can also say what it would download for a given view and time.
 */
public interface RequestSupportTileRequester extends TileRequester {

    /**
     * @return the request for the view at the time, or null when there is nothing to download
     */
    @CheckForNull
    TileRequest createTileRequest(ScreenBounds screenBounds, long time);

    DataProvider<NativeBuffer> getDataProvider();
}
