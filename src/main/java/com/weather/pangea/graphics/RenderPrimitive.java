package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.util.Collection;

import net.jcip.annotations.NotThreadSafe;

/**
 * A RenderPrimitive is a collection of shader, textures, uniforms, mesh, and blend modes to be used in a draw call.
 * When a {@link RenderPrimitive} is passed to {@link MapGraphics#render(Camera, RenderPrimitive...)} all of the attributes will be set as
 * a group in order to draw.
 */
@NotThreadSafe
public class RenderPrimitive {

    private final long handle;

    static {
        LibraryLoader.loadLibrary();
    }

    public RenderPrimitive(Mesh mesh, Shader shader, Collection<Texture> textures) {
        // Texture handles are copied in the collection's iteration order, which sets the order
        // native code receives them.
        long[] textureHandles = new long[textures.size()];
        int count = 0;
        for (Texture texture : textures) {
            textureHandles[count] = texture.getTextureHandle();
            count += 1;
        }
        long mapsGraphicsHandle = mesh.getGraphicsHandle();
        // Only the mesh and shader are checked for a shared graphics instance; textures are not
        // checked.
        if (shader.getGraphicsHandle() != mapsGraphicsHandle) {
            throw new IllegalArgumentException("mesh and shader must belong to the same graphics instance");
        }
        handle = create(
                mapsGraphicsHandle,
                mesh.getMeshRef(),
                shader.getShaderRef(),
                textureHandles
        );
    }

    /**
     * Sets the {@link BlendMode} to render with
     *
     * @param blendMode the blend mode to use
     */
    public void setBlendMode(BlendMode blendMode) {
        setBlendMode(handle, blendMode.getModeCode());
    }

    /**
     * Destroys the Render Primitive
     */
    public void destroy() {
        // There is no guard, so calling destroy twice passes the same handle to native code twice.
        destroy(handle);
    }

    long getHandle() {
        return handle;
    }

    @VisibleForTesting
    static native long create(long graphicsHandle, int meshRef, int shaderRef, long[] textures);

    @VisibleForTesting
    static native void destroy(long handle);

    @VisibleForTesting
    static native void setBlendMode(long handle, int modeCode);

}
