package com.weather.pangea.render;

import android.support.annotation.RestrictTo;

import com.weather.pangea.graphics.Layer;
import com.weather.pangea.graphics.MapGraphics;

import javax.annotation.CheckForNull;

import net.jcip.annotations.ThreadSafe;

/**
 * getGraphicsLayer and isRenderNeeded let a caller skip work when there is no layer or nothing has
 * changed.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface GraphicsLayerRenderer extends Renderer {

  MapGraphics getMapGraphics();

  /**
   * Destroys the graphics used by this renderer.
   */
  void destroyGraphics();

  /**
   * @return The graphics layer, may be null.
   */
  @CheckForNull
  Layer getGraphicsLayer();

  /**
   * @return true if rendering is needed now
   */
  boolean isRenderNeeded();
}
