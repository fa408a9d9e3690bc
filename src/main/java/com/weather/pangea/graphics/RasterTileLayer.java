package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

/**
 * A layer of raster tiles that operates in map space, but
 * is always rendered in 2D (ignoring camera parameters)
 */
@SuppressWarnings("WeakerAccess")
public class RasterTileLayer extends MapTileLayer {

    /**
     * Creates the layer. Will take the shader that will be used in all raster rendering.
     *
     * @param shader the shader used for raster rendering
     */
    public RasterTileLayer(final RasterShader shader) {
        super(create(shader));
    }

    public void setShader(final RasterShader shader) {
        // A graphics handle of 0 means the shader was never created or has already been destroyed.
        if (shader.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot set the layer to a shader that has not been created or has been destroyed");
        }
        setShader(getHandle(), shader.getShaderRef(), shader.getGraphicsHandle());
    }

    @Override
    public void setOpacity(float opacity) {
        setOpacity(getHandle(), opacity);
    }

    @VisibleForTesting
    static long create(final RasterShader shader) {
        // This check runs before the superclass constructor so that no native layer is made from a
        // dead shader.
        if (shader.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot create Layer with a shader that has not been created or has been destroyed");
        }
        return create(
                shader.getShaderRef(),
                shader.getGraphicsHandle()
        );
    }

    @VisibleForTesting
    static native long create(int shaderRef, long graphicsHandle);

    @VisibleForTesting
    static native void setShader(long handle, int shaderRef, long graphicsHandle);

    @VisibleForTesting
    static native void setOpacity(long handle, float opacity);
}
