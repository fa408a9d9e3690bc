package com.weather.pangea.layer;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.render.Renderer;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

/**
 * A layer with an id and a renderer. Its defaults suit a layer without product data, time or
 * events: it is always loaded and has nothing to refresh; destroying it destroys its renderer.
 *
 * @param <R> the type of the renderer
 */
@NotThreadSafe
public abstract class AbstractLayer<R extends Renderer> implements Layer {
    private final String id;
    protected final R renderer;

    /**
     * Both are checked here, so subclasses can use them without null checks of their own.
     */
    protected AbstractLayer(String id, R renderer) {
        this.id = Preconditions.checkNotNull(id, "id cannot be null");
        this.renderer = Preconditions.checkNotNull(renderer, "renderer cannot be null");
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Collection<ProductIdentifier> getProducts() {
        return Collections.emptyList();
    }

    @Override
    public void register() {
    }

    @Override
    public void unregister() {
    }

    @Override
    public void update() {
    }

    /**
     * The layer owns its renderer; a subclass that overrides this without calling it leaves the
     * renderer alive.
     */
    @Override
    public void destroy() {
        renderer.destroy();
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public LayerLoadingState getLoadingState() {
        // Always LOADED, as a layer without product data never waits for a download.
        return LayerLoadingState.LOADED;
    }

    @Override
    public void trimCacheWithPolicy(CleanupPolicy policy) {
    }

    @Override
    public void retryFailed() {
    }

    @CheckForNull
    @Override
    public Long getCurrentTime() {
        // Null, which the Layer contract allows for a layer that is not time based.
        return null;
    }

    @Override
    public boolean isAnimating() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id='" + id + "'}";
    }
}
