package com.weather.pangea.layer.overlay;

import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.LayerCameraChangedEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.AbstractLayer;
import com.weather.pangea.model.overlay.Overlay;
import com.weather.pangea.render.overlay.OverlayRenderer;

import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Renders overlays. The list of overlays to be rendered is set via {@link #setOverlays(List)} or
 * updated by adding and removing them.
 */
@NotThreadSafe
public class OverlayLayer extends AbstractLayer<OverlayRenderer> implements OverlayFinder {

  /**
   * Passed to the renderer on every hit test to decide which overlays count as touched.
   */
  private final float opacityThreshold;
  private final EventBus eventBus;
  private final OverlaysSet overlaysSet;

  /**
   * This method is intentionally package private. Instances are built with
   * {@link OverlayLayerBuilder}.
   */
  OverlayLayer(OverlayLayerBuilder overlayLayerBuilder) {
    super(
        Preconditions.checkNotNull(overlayLayerBuilder.getLayerId()),
        Preconditions.checkNotNull(overlayLayerBuilder.getRenderer())
    );
    opacityThreshold = overlayLayerBuilder.getOpacityThreshold();
    eventBus = overlayLayerBuilder.getPangeaConfig().getEventBus();
    overlaysSet = overlayLayerBuilder.getOverlaysSet();
    renderer.initialize(overlayLayerBuilder.getPangeaConfig());
  }

  /**
   * Sets the list of overlays to be rendered.
   */
  public void setOverlays(List<? extends Overlay> overlays) {
    // The renderer and the overlay set are updated together on every change so hit tests and the
    // set stay consistent.
    renderer.setOverlays(overlays);
    overlaysSet.replaceOverlays(overlays);
  }

  /**
   * Adds an overlay to the list of overlays to be rendered.
   */
  public void addOverlay(Overlay overlay) {
    renderer.addOverlay(overlay);
    overlaysSet.addOverlays(Collections.singletonList(overlay));
  }

  /**
   * Adds multiple overlays to the list of overlays to be rendered.
   */
  public void addAllOverlays(List<? extends Overlay> overlays) {
    renderer.addAllOverlays(overlays);
    overlaysSet.addOverlays(overlays);
  }

  /**
   * Removes an overlay from the list of overlays to be rendered.
   */
  public void removeOverlay(Overlay overlay) {
    renderer.removeOverlay(overlay);
    overlaysSet.removeOverlays(Collections.singletonList(overlay));
  }

  /**
   * Removes multiple overlays from the list of overlays to be rendered.
   */
  public void removeAllOverlays(List<? extends Overlay> overlays) {
    renderer.removeAllOverlays(overlays);
    overlaysSet.removeOverlays(overlays);
  }

  /**
   * Clears the list of overlays to be rendered.
   */
  public void clearOverlays() {
    renderer.clearOverlays();
    // Clearing is a replacement with an empty list rather than a removal of each overlay.
    overlaysSet.replaceOverlays(Collections.<Overlay>emptyList());
  }

  /**
   * Returns the overlay touched at the given {@link LatLng}. Note that one and only one overlay may
   * be touched for each location.
   */
  @Override
  @CheckForNull
  public Overlay findOverlayTouchedAt(LatLng location) {
    return renderer.getOverlayTouchedAt(location, opacityThreshold);
  }

  @Override
  public List<Overlay> findOverlaysAt(LatLng location) {
    return renderer.getOverlaysAt(location, opacityThreshold);
  }

  @Override
  public void register() {
    eventBus.register(this);
  }

  @Override
  public void unregister() {
    eventBus.unregister(this);
  }

  @Override
  public void destroy() {
    // Empties the overlay set before the base class tears down the layer.
    overlaysSet.replaceOverlays(Collections.<Overlay>emptyList());
    super.destroy();
  }

  @Override
  public void update() {
    renderer.processUpdates();
  }

  /**
   * Invoked by the event bus. Don't call this directly.
   *
   * @param event the camera change event
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onCameraChange(CameraChangedEvent event) {
    ScreenBounds screenBounds = event.getScreenBounds();
    renderer.update(screenBounds.getBounds(), screenBounds.getZoom());
    // Posted after the renderer update so listeners see this layer's state for the new bounds.
    eventBus.post(new LayerCameraChangedEvent(this, event.getScreenBounds()));
  }
}
