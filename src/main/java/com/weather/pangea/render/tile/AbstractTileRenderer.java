/*
 * Base tile renderer that keeps display settings and a MapTileLayer behind one lock and feeds
 * tiles and times into that layer. Level of detail, times, opacity and placeholder transition time
 * may be set before initialize. initialize builds the layer through the subclass's createLayer,
 * pushes the stored values into it and adds it to the graphics wrapper. Tiles passed to addTiles
 * reach the layer at once, while placeholder additions and time changes are queued as Runnables
 * and reach it only when applyBatchUpdates runs. destroyGraphics removes and destroys the layer,
 * after which queued work is ignored and initialize may run again.
 */
package com.weather.pangea.render.tile;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.graphics.MapTile;
import com.weather.pangea.graphics.MapTileLayer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.map.PangeaCoordProvider;
import com.weather.pangea.render.GraphicsLayerRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public abstract class AbstractTileRenderer implements TileRenderer, GraphicsLayerRenderer {

  /**
   * This is the default transition when fading a placeholder out, which is set to 200 ms.
   */
  private static final int DEFAULT_TRANSITION_TIME = 200;

  /** Milliseconds in one second, used for converting milliseconds to seconds. */
  private static final float MILLISECONDS_IN_SECOND = TimeUnit.SECONDS.toMillis(1);

  /**
   * A single monitor guards all mutable state. The queued Runnables take it again while
   * applyBatchUpdates already holds it, which works because Java monitors are reentrant.
   */
  private final Object lock = new Object();

  private final PangeaCoordProvider pangeaCoordProvider;
  private final GraphicsWrapper graphicsWrapper;

  /**
   * Null before initialize and after destroyLayer. While it is null, layer calls below are either
   * skipped or rejected by checkGraphicsInitialized.
   */
  @GuardedBy("lock")
  private MapTileLayer renderLayer;
  /**
   * Stays -1 until set. The value is pushed to the layer on initialize and on each change.
   */
  @GuardedBy("lock")
  private int levelOfDetail = -1;
  @GuardedBy("lock")
  private long currentTime = -1;
  /**
   * Render time kept alongside currentTime, which holds the display time. The two are always
   * passed to the layer together.
   */
  @GuardedBy("lock")
  private long exactTime = -1;
  @GuardedBy("lock")
  private float opacity = 1.0f;
  @GuardedBy("lock")
  private int placeholderTransitionTime = DEFAULT_TRANSITION_TIME;
  @GuardedBy("lock")
  private @Nullable LatLngBounds screenBounds;

  /** Tracks changes that are queued up until applyBatchUpdates */
  @GuardedBy("lock")
  private final Collection<Runnable> batchChanges = new ArrayList<>();

  protected AbstractTileRenderer(final PangeaCoordProvider pangeaCoordProvider) {
    this.pangeaCoordProvider = Preconditions.checkNotNull(pangeaCoordProvider, "pangeaCoordProvider cannot be null");
    this.graphicsWrapper = new GraphicsWrapper();
  }

  /**
   * Lets a caller supply the GraphicsWrapper instead of the default one created by the other
   * constructor.
   */
  protected AbstractTileRenderer(final PangeaCoordProvider pangeaCoordProvider,
      final GraphicsWrapper graphicsWrapper) {
    this.pangeaCoordProvider = pangeaCoordProvider;
    this.graphicsWrapper = graphicsWrapper;
  }

  @Override
  public void destroy() {

  }

  @Override
  public void update(final LatLngBounds currentScreenBounds, final int currentLevelOfDetail) {
    Preconditions.checkNotNull(currentScreenBounds, "currentScreenBounds cannot be null");

    synchronized (lock) {
      // getProjectedScreenBounds later projects these stored bounds when placeholder additions
      // run.
      this.screenBounds = currentScreenBounds;
      graphicsWrapper.setScreenBounds(currentScreenBounds);
    }
  }

  @Override
  public void addTiles(final Iterable<DataTile> dataTiles) {
    Preconditions.checkNotNull(dataTiles, "dataTiles cannot be null");

    synchronized (lock) {
      // Fails before any tile is added if the layer does not exist.
      checkGraphicsInitialized();

      for (final DataTile dataTile : dataTiles) {
        Preconditions.checkNotNull(dataTile, "dataTile cannot be null");

        // Only a MapTileWrapper has a MapTile to hand to the layer, so other DataTile types are
        // skipped without error. A null element fails the check above after the earlier tiles have
        // already been added.
        if (dataTile instanceof MapTileWrapper) {
          final MapTileWrapper mapTileWrapper = (MapTileWrapper) dataTile;
          renderLayer.addMapTile(mapTileWrapper.getMapTile());
        }
      }
    }
  }

  @Override
  public void addTileWithPlaceholder(final DataTile dataTile, final DataTile placeholderTile) {
    Preconditions.checkNotNull(dataTile, "cannot add null MapTile");
    Preconditions.checkNotNull(placeholderTile, "cannot add tile with null parent tile");
    // A tile that is not a wrapper returns here, before the lock and the initialization check are
    // reached, so it causes neither work nor an error.
    if (!(dataTile instanceof MapTileWrapper) || !(placeholderTile instanceof MapTileWrapper)) {
      return;
    }

    synchronized (lock) {
      checkGraphicsInitialized();
      final MapTile mapTile = ((MapTileWrapper) dataTile).getMapTile();
      final MapTile placeholderMapTile = ((MapTileWrapper) placeholderTile).getMapTile();
      // The change is queued, not applied. The placeholder reaches the layer only at the next
      // applyBatchUpdates, and the screen bounds it uses are read at that point.
      batchChanges.add(new PlaceholderAdder(mapTile, placeholderMapTile));
    }
  }

  @Override
  public void onTileRemoved(DataTile tile) {
    // Do nothing
  }

  @Override
  public void applyBatchUpdates() {
    synchronized (lock) {
      // Changes run in the order they were queued, so after two setCurrentTime calls the later one
      // is the one the layer keeps. Because everything runs under the lock, no change can be
      // queued partway through.
      for (final Runnable change : batchChanges) {
        change.run();
      }
      // The queue is cleared after running, so each change runs only once.
      batchChanges.clear();
    }
  }

  @Override
  public void initialize(PangeaConfig pangeaConfig) {
    synchronized (lock) {
      // Calling initialize a second time without destroyLayer in between fails here.
      Preconditions.checkState(renderLayer == null, "renderer is already initialized");

      graphicsWrapper.initialize(pangeaConfig);

      // Values stored before initialize are applied now. With no earlier setter calls, the layer
      // starts at level -1, times -1, opacity 1 and a transition of 0.2 s.
      renderLayer = createLayer();
      renderLayer.setLodToRender(levelOfDetail);
      renderLayer.setCurrentTime(currentTime, exactTime);
      renderLayer.setOpacity(opacity);
      renderLayer.setPlaceholderTransitionTime(convertMillisecondsToSeconds(placeholderTransitionTime));

      graphicsWrapper.addLayer(renderLayer);
    }

    // Called after the lock is released, so the subclass hook runs without holding it.
    postLayerInit();
  }

  @Override
  public MapGraphics getMapGraphics() {
    synchronized (lock) {
      return graphicsWrapper.getMapGraphics();
    }
  }

  @Override
  public void destroyGraphics() {
    // The layer is removed and destroyed before the wrapper itself is destroyed.
    destroyLayer();
    graphicsWrapper.destroy();
  }

  protected void destroyLayer() {
    synchronized (lock) {
      if (renderLayer != null) {
        // The layer is detached from the wrapper, destroyed, then set to null so a later
        // initialize can create a new one.
        graphicsWrapper.removeLayer(renderLayer);
        renderLayer.destroy();
        renderLayer = null;
      }
    }
  }

  @Override
  public int getLevelOfDetail() {
    synchronized (lock) {
      return levelOfDetail;
    }
  }

  @Override
  public void setLevelOfDetail(final int levelOfDetail) {
    synchronized (lock) {
      // The layer is told only when the value actually changes.
      if (this.levelOfDetail != levelOfDetail) {
        this.levelOfDetail = levelOfDetail;
        if (renderLayer != null) {
          renderLayer.setLodToRender(levelOfDetail);
        }
      }
    }
  }
  
  @Override
  public long getCurrentTime() {
    synchronized (lock) {
      return currentTime;
    }
  }
  
  @Override
  public long getDisplayTime() {
    // Display time and current time are the same stored value here.
    return getCurrentTime();
  }
  
  protected long getExactTime() {
    synchronized (lock) {
      return exactTime;
    }
  }
  
  @Override
  public void setCurrentTime(long displayTime, long renderTime) {
    synchronized (lock) {
      // The fields change at once, so getCurrentTime reports the new value before
      // applyBatchUpdates pushes it to the layer.
      currentTime = displayTime;
      exactTime = renderTime;
      batchChanges.add(new TimeSetter(displayTime, renderTime));
    }
  }

  /**
   * This method sets currentTime & exactTime directly and is not queued up. Caution should be
   * taken when calling this method as you could mess up the rendering pipeline
   */
  protected void setLocalCurrentTime(long displayTime, long renderTime) {
    synchronized (lock) {
      currentTime = displayTime;
      exactTime = renderTime;
    }
  }
  
  @Override
  public void removeTime(long displayTime) {
    synchronized (lock) {
      if (renderLayer != null) {
        // Applied immediately rather than queued, and ignored when there is no layer.
        renderLayer.removeTime(displayTime);
      }
    }
  }
  
  @Override
  public void setOpacity(float opacity) {
    synchronized (lock) {
      this.opacity = opacity;
      if (renderLayer != null) {
        renderLayer.setOpacity(opacity);
      }
    }
  }
  
  @Override
  public float getOpacity() {
    synchronized (lock) {
      return opacity;
    }
  }
  
  @Override
  public int getPlaceholderTransitionTime() {
    synchronized (lock) {
      return placeholderTransitionTime;
    }
  }
  
  @Override
  public void setPlaceholderTransitionTime(final int transitionTimeMilliseconds) {
    synchronized (lock) {
      this.placeholderTransitionTime = transitionTimeMilliseconds;
      if (renderLayer != null) {
        // The layer takes seconds, so for example 250 ms becomes 0.25.
        renderLayer.setPlaceholderTransitionTime(convertMillisecondsToSeconds(transitionTimeMilliseconds));
      }
    }
  }

  // The render layer only exists between initialize and destroyGraphics.
  @GuardedBy("lock")
  private void checkGraphicsInitialized() {
    Preconditions.checkState(renderLayer != null,
        "cannot modify layer before initializing graphics or after destroying the graphics");
  }

  private float convertMillisecondsToSeconds(final int timeInMilliseconds) {
    // Division by a float constant, so 200 gives 0.2 instead of the integer 0.
    return timeInMilliseconds / MILLISECONDS_IN_SECOND;
  }

  protected void postLayerInit() {

  }

  protected abstract MapTileLayer createLayer();

  /**
   * Lets subclasses add their own changes to the shared queue. These run in order with the
   * built-in changes at applyBatchUpdates.
   */
  protected void queueBatchEntry(Runnable change) {
    synchronized (lock) {
      batchChanges.add(change);
    }
  }

  protected MapRect getProjectedScreenBounds() {
    synchronized (lock) {
      // Before the first update there are no bounds, and an all-zero MapRect is returned.
      return (screenBounds == null) ?
          new MapRect(0, 0, 0, 0) : pangeaCoordProvider.getProjectedRectForLatLngBounds(screenBounds);
    }
  }

  protected MapRect projectBounds(final LatLngBounds bounds) {
    Preconditions.checkNotNull(bounds, "bounds cannot be null");

    return pangeaCoordProvider.getProjectedRectForLatLngBounds(bounds);
  }



  @Override
  @Nonnull
  public MapTileLayer getGraphicsLayer() {
    synchronized (lock) {
      // Throws instead of returning null when there is no layer, which keeps the @Nonnull return
      // contract.
      checkGraphicsInitialized();
      return renderLayer;
    }
  }

  @Override
  public void onZoomBegin() {
  }

  @Override
  public void onZoomEnd() {
  }

  protected PangeaCoordProvider getPangeaCoordProvider() {
    return pangeaCoordProvider;
  }

  @Override
  public boolean isRenderNeeded() {
    synchronized (lock) {
      // Returns false whenever no layer exists.
      return renderLayer != null && renderLayer.needsUpdate();
    }
  }

  /**
   * A delegator that actually does the work for placeholder additions.
   *
   */
  private class PlaceholderAdder implements Runnable {
    private final MapTile mapTile;
    private final MapTile parentMapTile;

    PlaceholderAdder(final MapTile mapTile, final MapTile parentMapTile) {

      this.mapTile = mapTile;
      this.parentMapTile = parentMapTile;
    }

    public void run() {
      // renderLayer is read when the change runs, not when it was queued.
      synchronized (lock) {
        // The layer may have been destroyed after we were queued up -- just ignore the request.
        if (renderLayer != null) {
          // Screen bounds are projected at run time, so the latest update before applyBatchUpdates
          // is the one used.
          renderLayer.addMapTileWithPlaceholder(mapTile, parentMapTile, getProjectedScreenBounds());
        }
      }
    }
  }

  /** A delegator that actually does the work for {@link #setCurrentTime(long, long)}. */
  private class TimeSetter implements Runnable {

    /**
     * Holds the displayTime argument that was passed to setCurrentTime.
     */
    private final long tileTime;
    private final long exactTime;

    TimeSetter(final long tileTime, final long exactTime) {

      this.tileTime = tileTime;
      this.exactTime = exactTime;
    }

    public void run() {
      synchronized (lock) {
        // The layer may have been destroyed after we were queued up -- just ignore the request.
        if (renderLayer != null) {
          renderLayer.setCurrentTime(tileTime, exactTime);
        }
      }
    }
  }
}
