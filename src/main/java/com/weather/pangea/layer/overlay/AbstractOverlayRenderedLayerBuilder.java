package com.weather.pangea.layer.overlay;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.render.overlay.OverlayRenderer;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link Layer} builder.
 * @param <BuilderT> The builder type
 */
@NotThreadSafe
public abstract class AbstractOverlayRenderedLayerBuilder<BuilderT extends AbstractOverlayRenderedLayerBuilder<BuilderT>> {
    private final PangeaConfig pangeaConfig;
    private OverlaysSet overlaysSet;
    private OverlayRenderer renderer;
    private String layerId;
    /**
     * Defaults to 0 when setOpacityThreshold is never called; the setter applies no range check.
     */
    private float opacityThreshold;

    protected AbstractOverlayRenderedLayerBuilder(PangeaConfig pangeaConfig) {
        this.pangeaConfig = Preconditions.checkNotNull(pangeaConfig, "pangeaConfig cannot be null");
        // Every builder starts with its own OverlaysSet on the config's event bus, so
        // getOverlaysSet is non-null unless setOverlaysSet is given null.
        overlaysSet = new OverlaysSet(pangeaConfig.getEventBus());
    }

    /**
     * Sets the renderer to use.
     *
     * @param renderer The renderer type to use (may not be null)
     * @return This builder
     */
    public BuilderT setRenderer(OverlayRenderer renderer) {
        this.renderer = Preconditions.checkNotNull(renderer, "renderer cannot be null");
        return getThis();
    }

    /**
     * Sets the layer id
     *
     * @param layerId The layer id to set, or null to leave the layer id unset
     * @return This builder
     */
    public BuilderT setLayerId(@Nullable String layerId) {
        this.layerId = layerId;
        return getThis();
    }

    /**
     * Any float is stored as given, including negatives or NaN.
     */
    public BuilderT setOpacityThreshold(float opacityThreshold) {
        this.opacityThreshold = opacityThreshold;
        return getThis();
    }

    PangeaConfig getPangeaConfig() {
        return pangeaConfig;
    }

    @CheckForNull
    OverlayRenderer getRenderer() {
        return renderer;
    }

    @CheckForNull
    String getLayerId() {
        return layerId;
    }

    float getOpacityThreshold() {
        return opacityThreshold;
    }

    BuilderT setOverlaysSet(OverlaysSet overlaysSet) {
        this.overlaysSet = overlaysSet;
        return getThis();
    }

    OverlaysSet getOverlaysSet() {
        return overlaysSet;
    }

    /**
     * Returns the concrete builder so chained setters keep the subclass type.
     */
    protected abstract BuilderT getThis();

    /**
     * Only the renderer is required; every other field is either defaulted or allowed to stay
     * null.
     */
    protected void validateBuildState() {
        Preconditions.checkState(renderer != null, "Cannot build a OverlayLayer without a renderer");
    }

}
