/*
 * Wraps another tile renderer and exposes only its read side. Getters and createTile forward to
 * the delegate. Every lifecycle, setter, tile-adding and event method has an empty body, so a
 * holder of the proxy can observe the renderer but cannot change or release it.
 */
package com.weather.pangea.render.tile;

import android.support.annotation.FloatRange;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides access to a {@link TileRenderer} implementation that cannot be modified.
 */
@ThreadSafe
public class ReadOnlyTileRendererProxy implements TileRenderer {
    /**
     * Required to be non-null by the constructor, so every forwarded call has a target.
     */
    private final TileRenderer delegate;

    public ReadOnlyTileRendererProxy(final TileRenderer delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "delegate cannot be null");
    }

    /**
     * Does nothing, so destroying the proxy leaves the delegate and its resources untouched; only
     * whoever holds the delegate itself can release it.
     */
    @Override
    public void destroy() {

    }

    /**
     * The config is ignored, and the delegate is not initialized through the proxy.
     */
    @Override
    public void initialize(final PangeaConfig config) {

    }

    @Override
    public int getLevelOfDetail() {
        return delegate.getLevelOfDetail();
    }

    @Override
    public void setLevelOfDetail(final int lod) {

    }

    /**
     * The new value is dropped, so getOpacity keeps reporting the delegate's own opacity.
     */
    @Override
    public void setOpacity(@FloatRange(from = 0, to = 1) final float opacity) {

    }

    @Override
    @FloatRange(from = 0, to = 1)
    public float getOpacity() {
        return delegate.getOpacity();
    }

    /**
     * Time changes are ignored, and getCurrentTime and getDisplayTime still return the delegate's
     * values.
     */
    @Override
    public void setCurrentTime(final long dataTimeMillis, final long viewTimeMillis) {

    }

    @Override
    public long getCurrentTime() {
        return delegate.getCurrentTime();
    }

    @Override
    public long getDisplayTime() {
        return delegate.getDisplayTime();
    }

    /**
     * Tiles passed here or to addTiles are never handed to the delegate and are not rendered.
     */
    @Override
    public void addTileWithPlaceholder(final DataTile tile, final DataTile placeHolder) {

    }

    @Override
    public void addTiles(final Iterable<DataTile> tiles) {

    }

    /**
     * The tile is built by the delegate, but because addTiles does nothing, passing it back
     * through this proxy does not display it.
     */
    @Override
    public DataTile createTile(final ProductInfo productInfo,
                               final Tile tile,
                               final long dataTimeMillis) {
        return delegate.createTile(productInfo, tile, dataTimeMillis);
    }

    @Override
    public void applyBatchUpdates() {

    }

    @Override
    public void onTileRemoved(final DataTile tile) {

    }

    @Override
    public void removeTime(final long dataTimeMillis) {

    }

    /**
     * Zoom and visibility callbacks, including update, are swallowed, so the delegate sees none of
     * them from this proxy.
     */
    @Override
    public void onZoomBegin() {

    }

    @Override
    public void onZoomEnd() {

    }

    @Override
    public void update(final LatLngBounds visibleBounds, final int lod) {

    }

    @Override
    public void setPlaceholderTransitionTime(final int timeMillis) {

    }

    @Override
    public int getPlaceholderTransitionTime() {
        return delegate.getPlaceholderTransitionTime();
    }
}
