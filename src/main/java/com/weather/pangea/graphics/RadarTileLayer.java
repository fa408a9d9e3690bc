/*
 * Radar tile layer whose handle is built by the static create method, which checks the shader and
 * palette before the native layer exists. Later setters check only that the given shader or
 * texture still has a non-zero graphics handle. They then pass its ref together with that graphics
 * handle to a native call keyed by this layer's handle. Motion tiles are registered the same way
 * map tiles are in the base class: the native add comes first, then the tile records this layer as
 * its owner.
 */
package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

/**
 * A layer of radar tiles that operates in map space, but
 * is always rendered in 2D (ignoring camera parameters)
 */
@SuppressWarnings("WeakerAccess")
public class RadarTileLayer extends MapTileLayer {

    /**
     * Creates the layer. Will take the shader that will be used in all radar rendering, and your palette texture.
     * The shader will need a color palette to be set if you want to do a palette lookup.
     *
     * @param shader the shader used for radar rendering
     * @param paletteTexture the palette texture
     */
    public RadarTileLayer(final RadarShader shader, final Texture paletteTexture) {
        // create runs before the super constructor, so a bad shader or palette throws before any
        // native layer is allocated.
        super(create(shader, paletteTexture));
    }

    public void setPaletteTexture(final Texture paletteTexture) {
        if (paletteTexture.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot set Layer's palette with a texture that has not been created or has been destroyed");
        }
        // The texture ref is passed with its graphics handle because a ref alone does not say
        // which graphics instance it belongs to.
        setPaletteTexture(getHandle(), paletteTexture.getTextureRef(), paletteTexture.getGraphicsHandle());
    }

    public void setShader(final RadarShader shader) {
        if (shader.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot set the layer to use a shader that has not been created or has been destroyed");
        }
        setShader(getHandle(), shader.getShaderRef(), shader.getGraphicsHandle());
    }

    @Override
    public void setOpacity(float opacity) {
        // Goes straight to this class's native setter and does not call super.
        setOpacity(getHandle(), opacity);
    }

    public void setMotionShader(final RadarShader motionShader) {
        if (motionShader.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot set the layer to use a shader that has not been created or has been destroyed");
        }
        setMotionShader(getHandle(), motionShader.getShaderRef(), motionShader.getGraphicsHandle());
    }

    public void addMotionTile(final RadarMotionTile motionTile) {
        if (motionTile.getHandle() == 0) {
            throw new IllegalArgumentException("Cannot add non created tile");
        }
        // The tile records its owner only after the native add returns, so a throwing add leaves
        // the tile unowned.
        addMotionTile(getHandle(), motionTile.getHandle(), motionTile);
        motionTile.setOwningLayerHandle(getHandle());
    }

    public void setCurrentAndNextTime(long current, long next, long afterNext) {
        // All three times are handed over in one native call, so the native layer never sees them
        // half-updated.
        setCurrentAndNextTime(getHandle(), current, next, afterNext);
    }

    @VisibleForTesting
    static long create(final RadarShader shader, final Texture paletteTexture) {
        if (shader.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot create Layer with a shader that has not been created or has been destroyed");
        }
        if (paletteTexture.getGraphicsHandle() == 0) {
            throw new IllegalArgumentException("Cannot create Layer with a palette that has not been created or has been destroyed");
        }
        // For example, a shader from one MapGraphics and a palette from another fail here even
        // though both handles are non-zero.
        if (shader.getGraphicsHandle() != paletteTexture.getGraphicsHandle()) {
            throw new IllegalArgumentException("Cannot create Layer with shader and palette belonging to different graphics objects");
        }
        // Only the shader's graphics handle is passed because the check above makes it equal to
        // the palette's.
        return create(
                shader.getShaderRef(),
                paletteTexture.getTextureRef(),
                shader.getGraphicsHandle()
        );
    }

    @VisibleForTesting
    static native long create(int shaderRef, int paletteTextureRef, long graphicsHandle);

    @VisibleForTesting
    static native void addMotionTile(long handle, long tileHandle, MapTile motionTile);

    @VisibleForTesting
    static native void setPaletteTexture(long handle, int textureRef, long graphicsHandle);

    @VisibleForTesting
    static native void setShader(long handle, int shaderRef, long graphicsHandle);

    @VisibleForTesting
    static native void setOpacity(long handle, float opacity);

    @VisibleForTesting
    static native void setMotionShader(long handle, int shaderRef, long graphicsHandle);

    @VisibleForTesting
    static native void setCurrentAndNextTime(long handle, long currentTime, long nextTime, long afterNextTime);
}
