package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Tile displaying radar data with native motion vectors.
 */
public class RadarMotionTile extends MapTile{
    private static final String TAG = "RadarMotionTile";

    /**
     * Define TYPE to represent motion vector u field
     */
    public static final int U_TYPE = 3;

    /**
     * Define TYPE to represent motion vector v field
     */
    public static final int V_TYPE = 4;

    @Nullable
    private NativeBuffer motionData;

    /**
     * Creates a new <code>RadarMotionTile</code>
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
    public RadarMotionTile(final MapRect bounds,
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
        // Data given before the native tile existed is held and sent now that a handle is present.
        attemptSetData();
    }

    @Override
    public void setData(int type, NativeBuffer data) {
        switch (type) {
            case U_TYPE:
                // Eight bytes per pixel, so a 256 by 256 tile needs 524288 bytes.
                GraphicsPreconditions.validateBufferIsNativeAndCorrectSize(
                        data.getBuffer(),
                        getWidth(),
                        getHeight(),
                        8);
                // The buffer is kept until onTextureCreated so it stays alive while native code
                // reads it.
                motionData = data;
                attemptSetData();
                break;
            case V_TYPE:
                // The tile takes ownership of every buffer passed to it, so buffers of types it
                // does not keep are freed right away.
                data.destroy();
                break;
            default:
                data.destroy();
                break;
        }
    }

    @Override
    public void markDataEmpty(int type) {
        // Empty V data is ignored, just as V buffers are discarded in setData.
        if (type != V_TYPE) {
            super.markDataEmpty(type);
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
                getCurrentTime(),
                getX(),
                getY());
    }

    private void attemptSetData() {
        long handle = getHandle();
        // Sending needs both a native handle and data; whichever comes second triggers the upload.
        if (handle != 0 && motionData != null) {
            setData(handle, motionData.getBuffer(), this);
        }
    }

    void onTextureCreated() {
        // Called once the texture exists, so the staging buffer is no longer needed and is freed.
        if (motionData != null) {
            motionData.destroy();
            motionData = null;
        }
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
            long loopTimeMillis,
            int tileX,
            int tileY);

    @VisibleForTesting
    static native void setData(long handle, ByteBuffer data, RadarMotionTile mapTile);
}
