package com.weather.pangea.render.tile.radar;

import android.graphics.Bitmap;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapTileLayer;
import com.weather.pangea.graphics.RadarMotionTile;
import com.weather.pangea.graphics.RadarShader;
import com.weather.pangea.graphics.RadarTileLayer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.map.PangeaCoordProvider;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;
import com.weather.pangea.render.GraphicsLayerRenderer;
import com.weather.pangea.render.ShaderSource;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.MapTileWrapper;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Radar advection on one {@link RadarTileLayer}: radar tiles (types 1 and 2) are drawn with the
 * radar shader and palette like {@link SimpleRadarRenderer} does, motion tiles (types 3 and 4) are
 * added to the same layer as motion fields drawn with the motion shader, and the advection time
 * sets the layer's current, next and after-next frames.
 */
@ThreadSafe
public class DefaultRadarAdvectionRenderer implements RadarAdvectionRenderer, GraphicsLayerRenderer {

    /**
     * Owns the graphics, the layer and the batch queue; the motion renderer forwards to it.
     */
    private final AdvectionLayerRenderer radarRenderer;
    /**
     * An inner class, so it can reach radarRenderer for adding tiles, opacity and times.
     */
    private final MotionTileRenderer motionRenderer = new MotionTileRenderer();

    /**
     * @param coordProvider a coordinate provider that converts between latLon and mapPt
     * @param radarShaderSource GLSL source of the shader drawing the radar tiles
     * @param motionShaderSource GLSL source of the shader drawing the motion fields
     * @param palette the palette image the radar values are looked up in
     */
    public DefaultRadarAdvectionRenderer(PangeaCoordProvider coordProvider, ShaderSource radarShaderSource,
                                         ShaderSource motionShaderSource, Bitmap palette) {
        // Checked here because the source is stored without a check and is first used when the
        // graphics are created, where a null would fail far from its cause.
        Preconditions.checkNotNull(motionShaderSource, "motionShaderSource cannot be null");
        radarRenderer = new AdvectionLayerRenderer(coordProvider, radarShaderSource, motionShaderSource, palette);
    }

    @Override
    public TileRenderer getRadarRenderer() {
        return radarRenderer;
    }

    @Override
    public TileRenderer getRadarMotionRenderer() {
        return motionRenderer;
    }

    @Override
    public void setAdvectionTime(long beforeTime, long exactTime, long nextTime) {
        radarRenderer.setAdvectionTime(beforeTime, exactTime, nextTime);
    }

    @Override
    public void initialize(PangeaConfig pangeaConfig) {
        radarRenderer.initialize(pangeaConfig);
    }

    @Override
    public void destroy() {
        radarRenderer.destroy();
    }

    @Override
    public void update(LatLngBounds bounds, int levelOfDetail) {
        radarRenderer.update(bounds, levelOfDetail);
    }

    @Override
    public void onZoomBegin() {
        radarRenderer.onZoomBegin();
    }

    @Override
    public void onZoomEnd() {
        radarRenderer.onZoomEnd();
    }

    @Override
    public MapGraphics getMapGraphics() {
        return radarRenderer.getMapGraphics();
    }

    @Override
    public void destroyGraphics() {
        radarRenderer.destroyGraphics();
    }

    @Override
    public MapTileLayer getGraphicsLayer() {
        return radarRenderer.getGraphicsLayer();
    }

    @Override
    public boolean isRenderNeeded() {
        return radarRenderer.isRenderNeeded();
    }

    @Override
    public int getLevelOfDetail() {
        return radarRenderer.getLevelOfDetail();
    }

    @Override
    public void setLevelOfDetail(int levelOfDetail) {
        radarRenderer.setLevelOfDetail(levelOfDetail);
    }

    @Override
    public void setOpacity(float opacity) {
        radarRenderer.setOpacity(opacity);
    }

    @Override
    public float getOpacity() {
        return radarRenderer.getOpacity();
    }

    @Override
    public void addTileWithPlaceholder(DataTile dataTile, DataTile placeholderTile) {
        // Tiles are routed by the map tile they wrap, not by their product.
        if (isMotionTile(dataTile)) {
            motionRenderer.addTileWithPlaceholder(dataTile, placeholderTile);
        } else {
            radarRenderer.addTileWithPlaceholder(dataTile, placeholderTile);
        }
    }

    /**
     * Motion tiles go to the motion renderer, all others to the radar renderer.
     */
    @Override
    public void addTiles(Iterable<DataTile> tileIterator) {
        Preconditions.checkNotNull(tileIterator, "dataTiles cannot be null");
        final Collection<DataTile> radarTiles = new ArrayList<>();
        final Collection<DataTile> motionTiles = new ArrayList<>();
        for (DataTile dataTile : tileIterator) {
            (isMotionTile(dataTile) ? motionTiles : radarTiles).add(dataTile);
        }
        // Motion tiles are handed on only when there are some. addMotionTiles throws when the
        // layer does not exist, even for an empty list, so a batch of only radar tiles can still
        // be added then.
        radarRenderer.addTiles(radarTiles);
        if (!motionTiles.isEmpty()) {
            motionRenderer.addTiles(motionTiles);
        }
    }

    @Override
    public DataTile createTile(ProductInfo productInfo, Tile tile, long dataTimeMillis) {
        // Always makes a radar tile and records its time as a frame. Motion tiles are made through
        // getRadarMotionRenderer().
        return radarRenderer.createTile(productInfo, tile, dataTimeMillis);
    }

    @Override
    public void applyBatchUpdates() {
        radarRenderer.applyBatchUpdates();
    }

    @Override
    public int getPlaceholderTransitionTime() {
        return radarRenderer.getPlaceholderTransitionTime();
    }

    @Override
    public void setPlaceholderTransitionTime(int timeMillis) {
        radarRenderer.setPlaceholderTransitionTime(timeMillis);
    }

    @Override
    public void onTileRemoved(DataTile dataTile) {
        radarRenderer.onTileRemoved(dataTile);
    }

    @Override
    public long getCurrentTime() {
        return radarRenderer.getCurrentTime();
    }

    @Override
    public long getDisplayTime() {
        return radarRenderer.getDisplayTime();
    }

    @Override
    public void removeTime(long time) {
        // Also drops the time from the frames setAdvectionTime can choose as after-next.
        radarRenderer.removeTime(time);
    }

    @Override
    public void setCurrentTime(long displayTime, long renderTime) {
        radarRenderer.setCurrentTime(displayTime, renderTime);
    }

    /**
     * False for null, so a null tile goes the radar way.
     */
    private static boolean isMotionTile(@Nullable DataTile dataTile) {
        return dataTile instanceof MapTileWrapper && ((MapTileWrapper) dataTile).getMapTile() instanceof RadarMotionTile;
    }

    /**
     * The radar renderer, which also owns the layer's motion shader, adds the motion tiles and
     * keeps the frame times of its radar tiles for the after-next frame.
     */
    @ThreadSafe
    private static final class AdvectionLayerRenderer extends SimpleRadarRenderer {
        /**
         * Taken after the base renderer's locks (createLayerWrapper runs under them), never before.
         */
        private final Object lock = new Object();
        /**
         * Used only when the layer's graphics are created, and again after each re-creation.
         */
        private final ShaderSource motionShaderSource;
        @Nullable
        @GuardedBy("lock")
        private RadarShader motionShader;
        @Nullable
        @GuardedBy("lock")
        private RadarTileLayer tileLayer;
        /**
         * Sorted and without duplicates, so higher() finds the next frame. Only radar tile times
         * are added; motion tiles are not recorded.
         */
        @GuardedBy("lock")
        private final NavigableSet<Long> frameTimes = new TreeSet<>();

        AdvectionLayerRenderer(PangeaCoordProvider coordProvider, ShaderSource radarShaderSource,
                               ShaderSource motionShaderSource, Bitmap palette) {
            super(coordProvider, radarShaderSource, palette);
            this.motionShaderSource = motionShaderSource;
        }

        @Override
        protected RadarLayerWrapper createLayerWrapper(ShaderSource sourceCode, Bitmap palette, MapGraphics mapGraphics) {
            // The base layer is created first, since the motion shader is set on its tile layer.
            final RadarLayerWrapper layerWrapper = super.createLayerWrapper(sourceCode, palette, mapGraphics);
            synchronized (lock) {
                motionShader = new RadarShader();
                // Added to the graphics before compiling, in the same order RadarLayerWrapper uses
                // for the radar shader.
                mapGraphics.addShader(motionShader);
                motionShader.compile(motionShaderSource.getVertexSource(), motionShaderSource.getFragmentSource());
                tileLayer = layerWrapper.getTileLayer();
                tileLayer.setMotionShader(motionShader);
            }
            return layerWrapper;
        }

        /**
         * Motion tiles stop being added before the layer goes; its motion shader goes after it.
         */
        @Override
        protected void destroyLayer() {
            final RadarShader shader;
            synchronized (lock) {
                // Once this is null, addMotionTiles throws and queued time changes are skipped,
                // even while the base layer is still being destroyed.
                tileLayer = null;
                shader = motionShader;
                motionShader = null;
            }
            super.destroyLayer();
            // Null when the graphics were never created or destroyLayer has already run.
            if (shader != null) {
                shader.destroy();
            }
        }

        @Override
        public DataTile createTile(ProductInfo productInfo, Tile tile, long dataTimeMillis) {
            final DataTile dataTile = super.createTile(productInfo, tile, dataTimeMillis);
            synchronized (lock) {
                // Added only after super.createTile returns, so a creation that throws records no
                // frame.
                frameTimes.add(dataTimeMillis);
            }
            return dataTile;
        }

        @Override
        public void removeTime(long displayTime) {
            super.removeTime(displayTime);
            synchronized (lock) {
                frameTimes.remove(displayTime);
            }
        }

        /**
         * Not added to the layer here. The data size is the product's tile size, like a radar
         * tile's.
         */
        DataTile createMotionTile(ProductInfo productInfo, Tile tile, long dataTimeMillis) {
            Preconditions.checkNotNull(productInfo, "productInfo cannot be null");
            Preconditions.checkNotNull(tile, "tile cannot be null");
            final ProductMetaData metaData = productInfo.getMetaData();
            return new MapTileWrapper(new RadarMotionTile(projectBounds(tile.getBounds()),
                    metaData.getTileWidth(), metaData.getTileHeight(), getProjectedScreenBounds(),
                    tile.getX(), tile.getY(), tile.getZoom(), dataTimeMillis));
        }

        void addMotionTiles(Iterable<DataTile> dataTiles) {
            synchronized (lock) {
                // The check runs before the loop, so an empty list also throws when there is no
                // layer.
                Preconditions.checkState(tileLayer != null,
                        "cannot modify layer before initializing graphics or after destroying the graphics");
                for (DataTile dataTile : dataTiles) {
                    // Other tiles are skipped without notice.
                    if (isMotionTile(dataTile)) {
                        tileLayer.addMotionTile((RadarMotionTile) ((MapTileWrapper) dataTile).getMapTile());
                    }
                }
            }
        }

        /**
         * The exact time becomes the renderer's current time; the layer gets the frames before and
         * after it and the frame after that, if there is a radar tile for one. Both reach the layer
         * with the next batch update, like other time changes.
         */
        void setAdvectionTime(final long beforeTime, final long exactTime, final long nextTime) {
            final long afterNextTime;
            synchronized (lock) {
                // A negative nextTime means there is no next frame. higher() is strictly greater:
                // with frames 100, 200 and 300, a nextTime of 200 gives 300, and 300 gives -1.
                final Long higher = nextTime < 0 ? null : frameTimes.higher(nextTime);
                afterNextTime = higher == null ? -1 : higher;
            }
            // The display time and the render time are both the exact time.
            setCurrentTime(exactTime, exactTime);
            // afterNextTime is fixed now, not when the batch runs, so later frame changes do not
            // alter it.
            queueBatchEntry(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // The layer may have gone since this was queued.
                        if (tileLayer != null) {
                            tileLayer.setCurrentAndNextTime(beforeTime, nextTime, afterNextTime);
                        }
                    }
                }
            });
        }
    }

    /**
     * Takes the motion tiles. The radar renderer owns the graphics and the layer they go to, so the
     * life cycle, times and opacity are left to it.
     */
    @ThreadSafe
    private final class MotionTileRenderer implements TileRenderer {
        @GuardedBy("this")
        private int levelOfDetail = -1;

        @Override
        public synchronized int getLevelOfDetail() {
            return levelOfDetail;
        }

        @Override
        public synchronized void setLevelOfDetail(int levelOfDetail) {
            this.levelOfDetail = levelOfDetail;
        }

        @Override
        public void setOpacity(float opacity) {
            // Radar and motion tiles share one layer, so they share one opacity.
            radarRenderer.setOpacity(opacity);
        }

        @Override
        public float getOpacity() {
            return radarRenderer.getOpacity();
        }

        /**
         * Motion fields are not drawn on their own, so there is nothing to show in a placeholder;
         * the tile is added once loaded.
         */
        @Override
        public void addTileWithPlaceholder(DataTile dataTile, DataTile placeholderTile) {
            // do nothing
        }

        @Override
        public void addTiles(Iterable<DataTile> tileIterator) {
            Preconditions.checkNotNull(tileIterator, "dataTiles cannot be null");
            // Throws IllegalStateException when the layer does not exist, even for an empty list.
            radarRenderer.addMotionTiles(tileIterator);
        }

        @Override
        public DataTile createTile(ProductInfo productInfo, Tile tile, long dataTimeMillis) {
            // Not recorded in frameTimes, so a motion time never becomes the after-next frame.
            return radarRenderer.createMotionTile(productInfo, tile, dataTimeMillis);
        }

        @Override
        public void applyBatchUpdates() {
            // Runs the radar renderer's batch, which also holds the queued advection time changes.
            radarRenderer.applyBatchUpdates();
        }

        @Override
        public int getPlaceholderTransitionTime() {
            return radarRenderer.getPlaceholderTransitionTime();
        }

        @Override
        public void setPlaceholderTransitionTime(int timeMillis) {
            radarRenderer.setPlaceholderTransitionTime(timeMillis);
        }

        @Override
        public void onTileRemoved(DataTile dataTile) {
            // do nothing
        }

        @Override
        public long getCurrentTime() {
            return radarRenderer.getCurrentTime();
        }

        @Override
        public long getDisplayTime() {
            return radarRenderer.getDisplayTime();
        }

        /**
         * The layer's times are removed through the radar renderer, for radar and motion tiles alike.
         */
        @Override
        public void removeTime(long time) {
            // do nothing
        }

        /**
         * The current time follows the advection time.
         */
        @Override
        public void setCurrentTime(long displayTime, long renderTime) {
            // do nothing
        }

        @Override
        public void initialize(PangeaConfig pangeaConfig) {
            // the radar renderer creates the graphics
        }

        @Override
        public void destroy() {
            // the radar renderer owns the graphics
        }

        @Override
        public void update(LatLngBounds bounds, int levelOfDetail) {
            // the radar renderer follows the screen bounds
        }

        @Override
        public void onZoomBegin() {
            // nothing changes while zooming
        }

        @Override
        public void onZoomEnd() {
            // nothing changes while zooming
        }
    }
}
