package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public abstract class RadarTileBase extends MapTile {

    static {
        // Force custom library to be loaded.
        LibraryLoader.loadLibrary();
    }

    @Nullable
    private Texture radarTexture;

    /**
     * Creates a new radar tile.
     * @param bounds      the m bounds of the tile
     * @param width       the resolution of the tile in the x dimension
     * @param height      the resolution of the tile in the y dimension
     * @param screenBounds pixel bounds of the tile
     * @param x           the x location of the tile within its zoom level
     * @param y           the y location of the tile within its zoom level
     * @param zoom        zoom level of the tile
     * @param loopTimeMillis      time that this tile is for
     */
    protected RadarTileBase(final MapRect bounds,
            int width,
            int height,
            MapRect screenBounds,
            int x,
            int y,
            int zoom,
            long loopTimeMillis) {
        super(bounds, width, height, screenBounds, x, y, zoom, loopTimeMillis);
    }

    protected abstract void replaceTexture(long handle, long textureRef, boolean unmanaged);

    public abstract void setTileTextureCreatedListener(@Nullable TileTextureCreatedListener<? super RadarTileBase> listener);

    /**
     * Replace the texture being used by the radar tile and inform the native code to clear any data it was using
     *
     * @param texture the new Texture
     */
    public void replaceTexture(final Texture texture) {
        destroyTexture();
        radarTexture = texture;
        // The flag tells native code whether the texture is unmanaged, which is the reverse of
        // isManagedTexture.
        replaceTexture(getHandle(), radarTexture.getTextureHandle(), !radarTexture.isManagedTexture());
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyTexture();
    }

    private void destroyTexture() {
        // Only managed textures are destroyed; an unmanaged texture's lifetime stays with its
        // owner.
        if (radarTexture != null && radarTexture.isManagedTexture()) {
            radarTexture.destroy();
        }
    }

    @Nullable
    public Texture getRadarTexture() {
        return radarTexture;
    }

    protected void setRadarTexture(Texture texture) {
        destroyTexture();
        radarTexture = texture;
    }

    public long getNextTime() {
        return getNextTime(getHandle());
    }

    public void setNextTime(long nextTimeMillis) {
        setNextTime(getHandle(), nextTimeMillis);
    }

    @VisibleForTesting
    static native long getNextTime(long handle);

    @VisibleForTesting
    static native void setNextTime(long handle, long nextTimeMillis);
}
