package com.belronor.wxlib.map.settings.rasterlayer;

import com.belronor.mapsdk.util.ObjUtils;

/**
 * Value wrapper whose equality and hash come entirely from the wrapped layer.
 */
public class LayerID {

    private final Layer layer;

    LayerID(final Layer layer) {
        this.layer = layer;
    }

    /**
     * Provides the layer identifier.
     *
     * @return the layer identifier string
     */
    public String getLayerIdentifier() {
        // Throws NullPointerException if constructed with a null layer.
        return layer.getLayerIdentifier();
    }

    /**
     * Provides backward compatible layer identifier.
     *
     * @return the layer identifier string
     */
    public String getBackwardCompatibleLayerIdentifier() {
        // Currently identical to getLayerIdentifier.
        return layer.getLayerIdentifier();
    }

    @Override
    public int hashCode() {
        return ObjUtils.hashCode(layer);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // type check and cast
        final LayerID other = (LayerID) obj;
        return ObjUtils.equals(layer, other.layer);

    }
}
