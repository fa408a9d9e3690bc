package com.weather.pangea.graphics;

/**
 * Told when every {@link RenderPrimitive} of a {@link RenderTarget} has been rendered to its texture.
 */
public interface RenderCallback {

    /**
     * @param renderTarget the target that finished rendering
     */
    void onRenderCompletion(RenderTarget renderTarget);
}
