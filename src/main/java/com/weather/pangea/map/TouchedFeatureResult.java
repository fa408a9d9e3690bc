/*
 * Immutable value describing what a touch lookup hit: an overlay or a vector feature, plus the
 * layer that owns it. The two static factories are the only way to build one. Each factory
 * null-checks its own feature and passes null for the other, and the private constructor
 * null-checks the layer. So every instance has a non-null layer and exactly one non-null feature.
 */
package com.weather.pangea.map;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.Layer;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.Overlay;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * Contains the results of a {@link LayerVectorOverlayFinder#findTouchedAt} call.
 * <p>
 * NOTE: The owning layer is never null, and either the overlay or the vector is set.
 */
@Immutable
public class TouchedFeatureResult {

    private final Overlay overlay;
    private final Feature vector;
    private final Layer owningLayer;

    public static TouchedFeatureResult forOverlay(Overlay overlay, Layer layer) {
        Preconditions.checkNotNull(overlay, "overlay cannot be null");
        return new TouchedFeatureResult(overlay, null, layer);
    }

    public static TouchedFeatureResult forVector(Feature vector, Layer layer) {
        Preconditions.checkNotNull(vector, "vector cannot be null");
        return new TouchedFeatureResult(null, vector, layer);
    }

    /**
     * The nullable parameters are reached only through the factories, which never pass both as
     * null.
     */
    private TouchedFeatureResult(@Nullable Overlay overlay, @Nullable Feature vector, Layer owningLayer) {
        this.overlay = overlay;
        this.vector = vector;
        this.owningLayer = Preconditions.checkNotNull(owningLayer, "owningLayer cannot be null");
    }

    /**
     * @return the retrieved overlay, if found.
     */
    @CheckForNull
    public Overlay getOverlay() {
        return this.overlay;
    }

    /**
     * @return the retrieved vector, if found.
     */
    @CheckForNull
    public Feature getVector() {
        return this.vector;
    }

    public Layer getOwningLayer() {
        return this.owningLayer;
    }

    @SuppressWarnings("PMD")
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        TouchedFeatureResult that = (TouchedFeatureResult) o;

        if (overlay != null ? !overlay.equals(that.overlay) : that.overlay != null) return false;
        if (vector != null ? !vector.equals(that.vector) : that.vector != null) return false;
        return owningLayer.equals(that.owningLayer);
    }

    @Override
    public int hashCode() {
        // Mixes the fields in the same order that equals checks them; e.g. with no overlay, a
        // vector hash of 5 and a layer hash of 2, the result is 31 * (31 * 0 + 5) + 2 = 157.
        int result = overlay != null ? overlay.hashCode() : 0;
        result = 31 * result + (vector != null ? vector.hashCode() : 0);
        result = 31 * result + owningLayer.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints only the owning layer's id rather than the whole layer.
        return "TouchedFeatureResult{" +
                "overlay=" + overlay +
                ", vector=" + vector +
                ", owningLayer=" + owningLayer.getId() +
                '}';
    }
}
