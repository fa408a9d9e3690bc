package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

public class RadarTile extends RadarTileBase {
    private static final String TAG = "RadarTile";

    /**
     * Define TYPE to represent dbz data
     */
    public static final int DBZ_TYPE = 1;

    /**
     * Define TYPE to represent precip data
     */
    public static final int PRECIP_TYPE = 2;

    @Nullable
    private NativeBuffer textureData;
    @Nullable
    private TileTextureCreatedListener<? super RadarTile> tileTextureCreatedListener;

    /**
     * Creates a new <code>RadarTile</code>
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
    public RadarTile(final MapRect bounds,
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
        attemptSetData();
    }

    @Override
    public void setData(int type, NativeBuffer data) {
        switch (type) {
            case DBZ_TYPE:
                GraphicsPreconditions.validateBufferIsNativeAndCorrectSize(
                        data.getBuffer(),
                        getWidth(),
                        getHeight(),
                        4);
                // Data still waiting for its upload is replaced, so it is freed here.
                if (textureData != null && textureData != data) {
                    textureData.destroy();
                }
                this.textureData = data;
                attemptSetData();
                break;
            case PRECIP_TYPE:
                // Precip data is not used by this tile.
                data.destroy();
                break;
            default:
                data.destroy();
                break;
        }
    }

    @Override
    public void markDataEmpty(int type) {
        switch (type) {
            // Empty precip data is ignored, just as precip buffers are discarded in setData.
            case PRECIP_TYPE:
                // Precip data is not used by this tile.
                break;
            default:
                super.markDataEmpty(type);
                break;
        }
    }

    public static void convertData(ByteBuffer inputRgba, @Nullable ByteBuffer inputIr, ByteBuffer outputRgb, int width, int height) {
        // Input and output buffers must all be native and sized at four bytes per pixel; the IR
        // buffer is optional and only checked when present.
        GraphicsPreconditions.validateBufferIsNativeAndCorrectSize(inputRgba, width, height, 4);
        if (inputIr != null) {
            GraphicsPreconditions.validateBufferIsNativeAndCorrectSize(inputIr, width, height, 4);
        }
        GraphicsPreconditions.validateBufferIsNativeAndCorrectSize(outputRgb, width, height, 4);
        nativeConvertData(inputRgba, inputIr, outputRgb, width, height);
    }

    @Override
    public void setTileTextureCreatedListener(@Nullable TileTextureCreatedListener<? super RadarTileBase> listener) {
        tileTextureCreatedListener = listener;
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
    protected native void replaceTexture(long handle, long textureRef, boolean unmanaged);

    /**
     * The order matters here: free the staging data, wrap the new texture, then notify the
     * listener so it sees the texture already set.
     */
    void onTextureCreated(long pointerToCreatedTexture) {
        if (textureData != null) {
            textureData.destroy();
            textureData = null;
        }

        // A managed texture this replaces is destroyed, as replaceTexture does.
        setRadarTexture(Texture.createFromNative(pointerToCreatedTexture));

        if (tileTextureCreatedListener != null) {
            tileTextureCreatedListener.onTileTextureCreated(this);
        }
    }

    private void attemptSetData() {
        long handle = getHandle();
        // Data arriving before createNative is held until a handle exists.
        if (handle != 0 && textureData != null) {
            setData(handle, textureData.getBuffer(), this);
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
            long loopTimeMillis);

    @VisibleForTesting
    static native void setData(long handle, ByteBuffer data, RadarTile mapTile);

    @VisibleForTesting
    static native void nativeConvertData(ByteBuffer inputRgba, @Nullable ByteBuffer inputIr, ByteBuffer outputRgb, int width, int height);
}
