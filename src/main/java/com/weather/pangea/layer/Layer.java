package com.weather.pangea.layer;

import com.weather.pangea.model.tile.ProductIdentifier;

import java.util.Collection;

import javax.annotation.CheckForNull;

/**
 * A layer of the map: something drawn by its renderer from the layer's data, with a lifecycle the
 * map drives.
 */
public interface Layer {

    String getId();

    /**
     * @return the products the layer shows (empty for layers without product data)
     */
    Collection<ProductIdentifier> getProducts();

    /**
     * Subscribes the layer to the map's events.
     */
    void register();

    /**
     * Undoes register(): the layer takes no more of the map's events.
     */
    void unregister();

    /**
     * Hands pending changes to the renderer; called on every map frame.
     */
    void update();

    /**
     * Frees what the layer holds; AbstractLayer destroys its renderer here.
     */
    void destroy();

    void resume();

    void pause();

    /**
     * Fetches the layer's data again.
     */
    void refresh();

    /**
     * LOADING while data for the time shown is still missing.
     */
    LayerLoadingState getLoadingState();

    /**
     * Frees cached data as the policy says.
     */
    void trimCacheWithPolicy(CleanupPolicy policy);

    /**
     * Downloads again what failed.
     */
    void retryFailed();

    /**
     * @return the time the layer shows, or null when it is not time based or has no time yet
     */
    @CheckForNull
    Long getCurrentTime();

    boolean isAnimating();
}
