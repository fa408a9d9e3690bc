package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Tile that displays raster data
 */
public class RasterTile extends MapTile {
    private static final String TAG = "RasterTile";

    /**
     * Define TYPE to represent raster data
     */
    public static final int RASTER_TYPE = 1;

    @Nullable
    private NativeBuffer rasterData;

    /**
     * Creates a new <code>RasterTile</code>
     *
     * @param bounds the m bounds of the tile
     * @param width the resolution of the tile in the x dimension
     * @param height the resolution of the tile in the y dimension
     * @param screenBounds pixel bounds of the tile
     * @param x the x location of the tile within its zoom level
     * @param y the y location of the tile within its zoom level
     * @param zoom zoom level of the tile
     * @param loopTimeMillis time that this tile is for
     */
    public RasterTile(final MapRect bounds,
                 int width,
                 int height,
                 MapRect screenBounds,
                 int x,
                 int y,
                 int zoom,
                 long loopTimeMillis) {

        super(bounds, width, height, screenBounds, x, y, zoom, loopTimeMillis);
    }

    /**
     * Create the native resources under the graphics object.
     */
    @Override
    public void createNative() {
        super.createNative();
        // Data given before the native tile existed is sent now that a handle is present.
        if (rasterData != null) {
            setData(getHandle(), rasterData.getBuffer(), this);
        }
    }

    @Override
    protected long create() {
        MapRect bounds = getBounds();
        MapRect screenBounds = getScreenBounds();
        return create(
                bounds.getTop(),
                bounds.getRight(),
                bounds.getBottom(),
                bounds.getLeft(),
                getWidth(),
                getHeight(),
                screenBounds.getTop(),
                screenBounds.getRight(),
                screenBounds.getBottom(),
                screenBounds.getLeft(),
                getZoom(),
                getCurrentTime());
    }

    @Override
    public void setData(int dataType, NativeBuffer data) {
        switch (dataType) {
            case RASTER_TYPE:
                // Four bytes per pixel, so a 256 by 256 tile needs 262144 bytes.
                final int numBytesPerPixel = 4;
                GraphicsPreconditions
                        .validateBufferIsNativeAndCorrectSize(data.getBuffer(), getWidth(),
                                getHeight(), numBytesPerPixel);
                // Data still waiting for its upload is replaced, so it is freed here.
                if (rasterData != null && rasterData != data) {
                    rasterData.destroy();
                }
                this.rasterData = data;
                final long handle = getHandle();
                // With no handle yet, the data is held and uploaded later by createNative.
                if (handle != 0) {
                    setData(handle, this.rasterData.getBuffer(), this);
                }
                break;
            default:
                // The tile takes ownership of unused buffers and frees them right away.
                data.destroy();
                break;
        }
    }

    void onTextureCreated() {
        if (rasterData != null) {
            rasterData.destroy();
        }
        // Cleared after the texture is created so the freed buffer cannot be uploaded again.
        rasterData = null;
    }

    @VisibleForTesting
    static native long create(
            float top,
            float right,
            float bottom,
            float left,
            int width,
            int height,
            float screenTop,
            float screenRight,
            float screenBottom,
            float screenLeft,
            int zoomLevel,
            long loopTimeMillis);

    @VisibleForTesting
    static native void setData(long handle, ByteBuffer data, RasterTile mapTile);
}
