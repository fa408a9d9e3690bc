package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * The times of a layer the map can show: the past (its {@code QueryPastID} product) or the future
 * (its {@code QueryFutuerID} product).
 */
public enum LayerTimeDisplayMode {
    PAST,
    FUTURE;

    /**
     * @return the layer's product for these times, null when it has none
     */
    public String getProductId(final Layer layer) {
        // A null layer has no product, so a missing current layer supports neither mode.
        if (layer == null) {
            return null;
        }
        final LayerDefinition definition = layer.getLayerDefinition();
        if (this == PAST) {
            return definition.getPastLayerIdentifier();
        }
        // The future product counts only while the definition says futures are supported.
        return definition.isFutureLayerSupported() ? definition.getFutureLayerIdentifier() : null;
    }

    /**
     * @return whether the layer has a product for these times and the settings' features enable it
     */
    public boolean supported(final Layer layer, final WSIMapRasterLayerOverlaySettings settings) {
        final String productId = getProductId(layer);
        return productId != null && settings.isProductEnabled(productId);
    }
}
