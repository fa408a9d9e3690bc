package com.weather.pangea.layer.overlay;

import com.weather.pangea.PangeaConfig;

import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

/**
 * Builds a {@link FeatureLayer}, which shows the features its caller gives it.
 */
@NotThreadSafe
public class FeatureLayerBuilder extends AbstractFeatureLayerBuilder<FeatureLayerBuilder> {

    public FeatureLayerBuilder(PangeaConfig pangeaConfig) {
        super(pangeaConfig);
    }

    /**
     * Builds the layer; one without an id gets a random one.
     */
    public FeatureLayer build() {
        validateBuildState();
        // Defaults come first so the layer gets a value for everything the caller did not set.
        createDefaultValues();
        if (getLayerId() == null) {
            // A random id keeps apart layers built without one.
            setLayerId("Feature-" + UUID.randomUUID());
        }
        return new FeatureLayer(this);
    }

    @Override
    protected FeatureLayerBuilder getThis() {
        return this;
    }
}
