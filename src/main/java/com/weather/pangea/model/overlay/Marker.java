package com.weather.pangea.model.overlay;

import com.weather.pangea.geom.LatLng;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.feature.Feature;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * An {@link Icon} centred on a point of the map.
 */
@Immutable
public class Marker extends AbstractOverlay {
    /**
     * Marker does not define equals, so lists find or remove a marker only by this same instance.
     */
    private final LatLng position;
    private final Icon icon;

    /**
     * @param feature the feature the marker stands for, or null
     */
    public Marker(LatLng position, Icon icon, @Nullable Feature feature) {
        // The feature may be null.
        super(feature);
        this.position = Preconditions.checkNotNull(position, "position cannot be null");
        this.icon = Preconditions.checkNotNull(icon, "icon cannot be null");
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", feature=" + getFeature() + '}';
    }
}
