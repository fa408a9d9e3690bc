package com.weather.pangea.graphics;

/**
 * Called by the native engine once the data given to
 * {@link MapGraphics#createTexture(int, int, java.nio.ByteBuffer, TextureCreatedCallback)} has been uploaded; the
 * upload may finish on another thread.
 */
public interface TextureCreatedCallback {

    /**
     * @param texture the texture whose data is now on the GPU
     */
    void onTextureCreated(Texture texture);
}
