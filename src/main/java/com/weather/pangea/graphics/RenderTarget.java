package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Represents a render target. This is the way to perform offscreen rendering or "render to texture" in Pangea.
 */
@NotThreadSafe
public class RenderTarget {

    /**
     * Holds the pending callback so onRenderComplete can hand it this target; it is cleared after
     * one call.
     */
    private RenderCallback   renderCallback;
    private final Texture    texture;
    /**
     * True until takeTexture is called; decides whether destroy also frees the texture.
     */
    private boolean          ownsTexture;
    private final int        renderTargetRef;
    /**
     * Zero once the creating MapGraphics is destroyed; every native call is guarded on it being
     * nonzero.
     */
    private long             graphicsHandle;

    /**
     * Only a null texture is rejected, and only after the fields are assigned, so the object is
     * never returned half built.
     */
    RenderTarget(final long graphicsHandle, final int renderTargetRef, final boolean ownsTexture,
            final Texture texture) {
        super();
        this.ownsTexture = ownsTexture;
        this.texture = texture;
        this.renderTargetRef = renderTargetRef;
        this.graphicsHandle = graphicsHandle;

        if (texture == null) {
            throw new NullPointerException("texture cannot be null");
        }
    }

    /**
     * Sets a {@link RenderCallback} that will be called with this {@link RenderTarget} as an argument when all of the
     * {@link RenderPrimitive}s have been verified as rendered to the texture. This is useful for doing conditional or
     * just-in-time rendering. Pass {@code null} to clear the {@link RenderCallback}
     */
    public void setRenderCallback(@Nullable final RenderCallback renderCallback) {
        // A zero handle means the owning graphics is gone, so native calls with it must not be
        // made.
        if (graphicsHandle == 0) {
            throw new IllegalStateException(
                    "Cannot use render target after MapsGraphics that created it has been destroyed");
        }

        // The Java field is set before the native side is told, so a completion reported during
        // registration already sees the new callback.
        this.renderCallback = renderCallback;

        final boolean clear = renderCallback == null;
        if (clear) {
            clearCallback(graphicsHandle, renderTargetRef);
        } else {
            // Passing this lets the native side call back into onRenderComplete on this instance.
            initializeCallback(graphicsHandle, renderTargetRef, this);
        }
    }

    /**
     * Frees the resources associated with the rendering target including the associated texture, unless texture
     * ownership was taken with {@link #takeTexture()} before calling this function.
     */
    public void destroy() {
        if (graphicsHandle == 0) {
            throw new IllegalStateException(
                    "Cannot destroy render target after MapsGraphics that created it has been destroyed");
        }

        // A taken texture belongs to the caller and must outlive this target.
        if (ownsTexture) {
            texture.destroy();
        }
        destroy(graphicsHandle, renderTargetRef);
    }

    /**
     * Adds a {@link RenderPrimitive} to the RenderTarget to be rendered.
     */
    public void addRenderPrimitive(final RenderPrimitive renderPrimitive, final int order) {
        if (graphicsHandle == 0) {
            throw new IllegalStateException(
                    "Cannot use render target after MapsGraphics that created it has been destroyed");
        }
        addRenderPrimitive(graphicsHandle, renderTargetRef, renderPrimitive.getHandle(), order);
    }

    /**
     * Gets a {@link Texture} object corresponding to the texture into which this render target is being rendered.
     */
    public Texture getTexture() {
        return texture;
    }

    /**
     * Takes ownership of the associated texture. After this call, {@link #destroy()} no longer frees the texture.
     * 
     * @return the associated {@link Texture}
     * @throws IllegalStateException
     *             if ownership has already been taken.
     */
    public Texture takeTexture() {
        // Ownership can be taken only once; a second call throws instead of handing out the
        // texture twice.
        if (!ownsTexture) {
            throw new IllegalStateException("Cannot take ownership of a texture not owned by this RenderingTarget.");
        }
        ownsTexture = false;
        return texture;
    }

    /**
     * Indicates when all RenderPrimitives added have been rendered to the texture
     */
    public boolean isReady() {
        if (graphicsHandle == 0) {
            throw new IllegalStateException(
                    "Cannot use render target after MapsGraphics that created it has been destroyed");
        }
        return isReady(graphicsHandle, renderTargetRef);
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}. This method should only be called when
     * the MapGraphics that created this RenderTarget is destroyed.
     */
    void clearGraphics() {
        // After this every public method except getTexture and takeTexture throws
        // IllegalStateException.
        this.graphicsHandle = 0;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     * 
     * @return a native reference to this RenderTarget.
     */
    int getRenderTargetRef() {
        return renderTargetRef;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     * 
     * @return the <code>MapGraphics</code> reference that originally created this RenderTarget.
     */
    long getGraphicsHandle() {
        return graphicsHandle;
    }

    /**
     * This method is internal and should only be called by {@link MapGraphics}.
     * 
     * @return true if this RenderTarget currently owns its associated texture
     */
    boolean isTextureOwner() {
        return ownsTexture;
    }

    @VisibleForTesting
    static native void initializeCallback(long graphicsHandle, int renderTargetRef, RenderTarget renderTarget);

    @VisibleForTesting
    static native void clearCallback(long graphicsHandle, int renderTargetRef);

    @VisibleForTesting
    static native void destroy(long graphicsHandle, int renderTargetRef);

    @VisibleForTesting
    static native void addRenderPrimitive(long graphicsHandle, int renderTargetRef, long primitive, int order);

    @VisibleForTesting
    static native boolean isReady(long graphicsHandle, int renderTargetRef);

    /**
     * Clears the pending {@link RenderCallback}, if any, and then invokes it.
     */
    final void onRenderComplete() {
        // A null callback is possible after clearing, so completion is then a no-op. It is cleared
        // before the call, so a callback the handler sets again stays set.
        final RenderCallback callback = renderCallback;
        if (callback != null) {
            renderCallback = null;
            callback.onRenderCompletion(this);
        }
    }

}
