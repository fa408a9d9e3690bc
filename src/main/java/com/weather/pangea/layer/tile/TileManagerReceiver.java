/*
 * Receives batches of completed tile downloads and passes each result to a TileManager according
 * to its status, along with the tile, the product's type and the request's time and run time. Only
 * FAILED results also reach the failure listener. The listener starts as a no-op, so results can
 * be handled before setFailureListener is ever called.
 */
package com.weather.pangea.layer.tile;

import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.RequestTime;
import com.weather.pangea.dal.TileDownloadParameters;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileRequest;
import com.weather.pangea.dal.TileResult;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.internal.Preconditions;

import java.util.Collection;

import net.jcip.annotations.ThreadSafe;

/**
 * Receives downloaded tile data and notifies tile manager.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TileManagerReceiver<UserDataT> implements TileReceiver<NativeBuffer, UserDataT> {
    private final TileManager tileManager;
    /**
     * Volatile, so a listener set on one thread is seen by whichever thread later calls
     * onCompletion. The setter replaces it only with non-null values.
     */
    private volatile TileFailureListener listener = new TileFailureListener() {
        @Override public void onError(Tile tile) {}
    };

    public TileManagerReceiver(TileManager tileManager) {
        this.tileManager = Preconditions.checkNotNull(tileManager, "tileManager cannot be null");
    }

    public void setFailureListener(TileFailureListener listener) {
        this.listener = Preconditions.checkNotNull(listener, "listener cannot be null");
    }

    /**
     * The request and user data are not used; each result in the batch is handled in the
     * collection's iteration order.
     */
    @Override public void onCompletion(Collection<TileResult<NativeBuffer>> tiles, TileRequest request, UserDataT userData) {
        for (final TileResult<NativeBuffer> tileResult : tiles) {
            handleTileCompletion(tileResult);
        }
    }

    /**
     * Each result is routed by status to the matching TileManager callback, carrying the
     * product's type and the request's time and run time.
     */
    private void handleTileCompletion(TileResult<NativeBuffer> tileResult) {
        final TileDownloadParameters param = tileResult.getTileDownloaded();
        final Tile tile = param.getTile();
        final RequestTime requestTime = tileResult.getTileDownloaded().getTileRequestTime();

        final long time = requestTime.getTime();
        final Long runTime = requestTime.getRunTime();
        final int productType = param.getProductDownloadUnit().getProduct().getType();
        switch (tileResult.getStatus()) {
        case NO_DATA:
            tileManager.onMapTileDataEmpty(tile, productType, time, runTime);
            break;
        case FAILED:
            tileManager.onMapTileDataError(tile, productType, time, runTime);
            listener.onError(tile);
            break;
        case COMPLETE:
            tileManager.onMapTileDataLoaded(tile, productType, tileResult.getTileData(), time, runTime);
            break;
        // UNAVAILABLE is reported to the TileManager as an error, just like FAILED, but the
        // failure listener is not called.
        case UNAVAILABLE:
            tileManager.onMapTileDataError(tile, productType, time, runTime);
            break;
        // Any other status is ignored, so the tile gets no callback.
        default:
            break;
        }
    }

    /**
     * Callback used only for results whose status is FAILED.
     */
    interface TileFailureListener {
        void onError(Tile tile);
    }
}
