package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import net.jcip.annotations.NotThreadSafe;

/**
 * Handle to native-side texture objects. Texture objects are used for two purposes:
 * <ul>
 *     <li>
 *         <p>Textures for {@link com.weather.pangea.render.Appearance} resources</p>
 *         <p>For this purpose, two sub-types can be instantiated:</p>
 *         <ul>
 *             <li>Native - Referencing a texture object created outside of Pangea</li>
 *             <li>Managed - Referencing a texture object created within Pangea</li>
 *         </ul>
 *     </li>
 *     <li>
 *         <p>Offscreen texture buffer for {@link RenderTarget}s</p>
 *         <p>In order to be associated with a RenderTarget, a placeholder texture must be created. A placeholder
 *         texture does not have a valid texture resource reference until it is processed by a RenderTarget</p>
 *     </li>
 * </ul>
 *
 * @see MapGraphics
 */
@NotThreadSafe
public class Texture {

    static {
        LibraryLoader.loadLibrary();
    }

    /**
     * Nonzero only for textures created outside Pangea; getTextureHandle then returns it directly.
     */
    private final long handle;
    private long graphicsHandle;
    /**
     * -1 marks a native texture, a placeholder without a ref yet, or one already destroyed.
     */
    private int textureRef = -1;

    /**
     * @see #createFromNative(long)
     */
    private Texture(final long handle, final int textureRef, final long graphicsHandle) {
        this.handle = handle;
        this.textureRef = textureRef;
        this.graphicsHandle = graphicsHandle;
    }

    /**
     * Create a {@link Texture} referencing a native-owned texture object by handle. Use this method for resources
     * allocated outside of Pangea.
     *
     * @param handle reference to native-owned texture object.
     * @return new Texture instance
     */
    static Texture createFromNative(final long handle) {
        // Native textures have no ref and no graphics handle, so destroy does nothing for them.
        return new Texture(handle, -1, 0);
    }

    /**
     * Get a {@link Texture} referencing a managed-owned texture object by index. Use this for all resources that are
     * allocated and managed inside Pangea, and can be queried using the <code>textureRef</code> object.
     *
     * @param textureRef internal managed reference to texture resource
     * @param graphicsHandle reference to internal engine resource
     * @return new Texture instance
     */
    static Texture createManagedTexture(final int textureRef, final long graphicsHandle) {
        return new Texture(0, textureRef, graphicsHandle);
    }

    /**
     * Create empty placeholder texture instance. These textures are used to capture the results of render-to-texture
     * operations, but have no valid <code>textureRef</code> until one is assigned.
     *
     * @param graphicsHandle native reference to engine resource
     * @return new texture instance.
     */
    static Texture createPlaceholder(final long graphicsHandle) {
        // A placeholder has a graphics handle but no ref until setTextureRef assigns one.
        return new Texture(0, -1, graphicsHandle);
    }

    /**
     * The owner of the texture should call this method for texture objects obtained from Pangea. This method is
     * idempotent. Do not call this method for objects referencing resources not allocated by Pangea.
     */
    public void destroy() {
        // Returning on -1 makes destroy idempotent and skips native and placeholder textures.
        if (textureRef == -1) {
            return;
        }

        if (graphicsHandle == 0) {
            throw new IllegalStateException(
                    "Cannot destroy texture after MapsGraphics that created it has been destroyed");
        }

        destroy(graphicsHandle, textureRef);
        // Reset so a repeated destroy returns early instead of freeing twice.
        this.textureRef = -1;
    }


    /**
     * @return True iff this {@link Texture} manages its lifecycle.
     */
    boolean isManagedTexture() {
        // True for managed and placeholder textures alike, as both carry a graphics handle.
        return graphicsHandle != 0;
    }

    /**
     * Returns a native reference to the texture.
     * @return Native-side reference to the texture
     */
    long getTextureHandle() {
        // A native handle takes precedence and needs no live MapGraphics.
        if (handle != 0) {
            return handle;
        }

        if (graphicsHandle == 0) {
            throw new IllegalStateException(
                    "Cannot destroy texture after MapsGraphics that created it has been destroyed");
        }

        // A placeholder that no render target has filled has no handle to return.
        if (textureRef < 0) {
            throw new IllegalStateException("Texture has not been created yet");
        }

        return getTextureHandle(graphicsHandle, textureRef);
    }

    long getHandle() {
        return handle;
    }

    int getTextureRef() {
        return textureRef;
    }

    void setTextureRef(final int textureRef) {
        this.textureRef = textureRef;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}. This method should only be called when
     * the MapGraphics that created this Texture is destroyed.
     */
    void clearGraphics() {
        this.graphicsHandle = 0;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     * @return Reference to the MapGraphics instance that created this Texture.
     */
    long getGraphicsHandle() {
        return graphicsHandle;
    }

    @VisibleForTesting
    static native void destroy(long graphicsHandle, int textureRef);

    @VisibleForTesting
    static native long getTextureHandle(long graphicsHandle, int textureRef);
}
