/*
 * Builds an OverlayLayer after validating the builder state.
 */
package com.weather.pangea.layer.overlay;

import com.weather.pangea.PangeaConfig;

import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

/**
 * Used to build instances of {@link OverlayLayer}.
 */
@NotThreadSafe
public class OverlayLayerBuilder
    extends AbstractOverlayRenderedLayerBuilder<OverlayLayerBuilder> {

  public OverlayLayerBuilder(PangeaConfig config) {
    super(config);
  }

  public OverlayLayer build() {
    validateBuildState();

    // When no id was set, a random one is made, so each built layer still gets an id.
    if (getLayerId() == null) {
      setLayerId("Overlay-" + UUID.randomUUID());
    }

    return new OverlayLayer(this);
  }

  @Override
  protected OverlayLayerBuilder getThis() {
    return this;
  }
}
