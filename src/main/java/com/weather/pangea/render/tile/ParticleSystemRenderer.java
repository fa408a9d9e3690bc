package com.weather.pangea.render.tile;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.annotation.VisibleForTesting;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapTileLayer;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductMetaData;
import com.weather.pangea.render.GraphicsLayerRenderer;

import javax.annotation.CheckForNull;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Renders a particle system whose colors come from a bitmap assembled from the added data tiles.
 * All the methods of this class are {@linkplain ThreadSafe thread safe} and {@linkplain
 * GuardedBy locked} so that wrapped instances of this class can be assumed to be thread safe.
 */
@ThreadSafe
public class ParticleSystemRenderer implements TileRenderer, GraphicsLayerRenderer {
    private static final float NORMAL_DURATION_SCALE = 1F;
    private static final float ZOOMING_DURATION_SCALE = 30F;

    private final Object lock = new Object();
    private final GraphicsWrapper pangeaGraphics;
    private final ParticleSystemWrapper particleSystem;
    @GuardedBy("lock")
    private final ParticleSystemBitmapManager bitmapManager;
    @GuardedBy("lock")
    private int levelOfDetail = -1;
    @GuardedBy("lock")
    private long currentTime = -1;

    public ParticleSystemRenderer(final String particleSystemXml) {
        this(particleSystemXml,
            new GraphicsWrapper(),
            new ParticleSystemBitmapManager());
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    ParticleSystemRenderer(
        final String particleSystemXml,
        final GraphicsWrapper pangeaGraphics,
        final ParticleSystemBitmapManager bitmapManager) {
        // The wrapper keeps the graphics so it can create the system from the XML when
        // initialized.
        this.particleSystem = new ParticleSystemWrapper(particleSystemXml, pangeaGraphics);
        this.pangeaGraphics = pangeaGraphics;
        this.bitmapManager = bitmapManager;
    }

    public void setSprite(final Bitmap sprite) {
        synchronized (lock) {
            particleSystem.getStyler().setSpriteSheet(sprite);
        }
    }

    public void setPalette(final Bitmap palette) {
        synchronized (lock) {
            particleSystem.getStyler().setTemperaturePalette(palette);
        }
    }

    public void setColor(@ColorInt final int color) {
        synchronized (lock) {
            particleSystem.getStyler().setColor(color);
        }
    }

    public void setUVScale(final float uvScale) {
        synchronized (lock) {
            particleSystem.getUpdater().setUvScale(uvScale);
        }
    }

    @Override
    public void initialize(final PangeaConfig pangeaConfig) {
        synchronized (lock) {
            // Initializing twice is rejected, so setBounds cannot run after the graphics exist.
            Preconditions.checkState(!particleSystem.isInitialized(), "render is already initialized");
            pangeaGraphics.initialize(pangeaConfig);
            particleSystem.initialize();
        }
    }

    @Override
    public MapGraphics getMapGraphics() {
        return pangeaGraphics.getMapGraphics();
    }

    /**
     * Native resources are released only in destroyGraphics.
     */
    @Override
    public void destroy() {
        // do nothing
    }

    @Override
    public boolean isRenderNeeded() {
        synchronized (lock) {
            return particleSystem.isParticleSystemUsable();
        }
    }

    @Override
    public DataTile createTile(final ProductInfo productInfo, final Tile tile, final long dataTimeMillis) {
        final ProductMetaData metadata = productInfo.getMetaData();
        return new BitmapDataTile(metadata.getTileWidth(), metadata.getTileHeight(), tile.getX(), tile.getY(), tile.getZoom(), dataTimeMillis, null);
    }

    @Override
    public void destroyGraphics() {
        synchronized (lock) {
            particleSystem.destroy();
            pangeaGraphics.destroy();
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
        return getCurrentTime();
    }

    @Override
    public void setCurrentTime(final long time, final long pendingTime) {
        synchronized (lock) {
            this.currentTime = time;
            // The bitmap manager needs the same time so that it picks the matching builder.
            bitmapManager.setCurrentTime(getCurrentTime());
        }
    }

    @Override
    public void addTileWithPlaceholder(final DataTile dataTile, final DataTile placeholder) {
        // do nothing
    }

    @Override
    public void addTiles(final Iterable<DataTile> dataTiles) {
        Preconditions.checkNotNull(dataTiles, "dataTile cannot be null");
        boolean needsImmediateUpdate = false;

        synchronized (lock) {
            checkGraphicsInitialized();

            for (final DataTile dataTile : dataTiles) {
                bitmapManager.addTile(dataTile);
                // Only a tile matching the displayed zoom and time changes what is shown, so only
                // such a tile triggers an update.
                needsImmediateUpdate |= dataTile.getZoom() == levelOfDetail && dataTile.getCurrentTime() == currentTime;
            }
        }

        // Called after the lock is released; applyBatchUpdates takes the lock again itself.
        if (needsImmediateUpdate) {
            applyBatchUpdates();
        }
    }

    @Override
    public void applyBatchUpdates() {
        synchronized (lock) {
            // Skipped while the system cannot be used; the bitmap stays dirty and is picked up on
            // a later call.
            if (!particleSystem.isParticleSystemUsable()) {
                return;
            }
            final Bitmap bitmap = bitmapManager.getCurrentBitmap();
            if (bitmap != null) {
                particleSystem.getUpdater().setUvt(bitmap, bitmapManager.getCurrentBitmapBounds());
            }
        }
    }

    @Override
    public void update(final LatLngBounds bounds, final int levelOfDetail) {
        // do nothing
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
            this.levelOfDetail = levelOfDetail;
            bitmapManager.setLevelOfDetail(levelOfDetail);

            // Clear the texture when there is no valid level of detail
            if (levelOfDetail < 0) {
                // A null texture clears the particle colors while no level of detail is valid.
                this.particleSystem.getUpdater().setUvt(null, bitmapManager.getCurrentBitmapBounds());
            }
        }
    }

    @Override
    public float getOpacity() {
        return 1F;
    }

    @Override
    public void setOpacity(final float opacity) {
        // do nothing
    }

    @Override
    public int getPlaceholderTransitionTime() {
        return 0;
    }

    @Override
    public void setPlaceholderTransitionTime(final int milliseconds) {
        // do nothing
    }

    @Override
    public void removeTime(final long time) {
        synchronized (lock) {
            bitmapManager.removeTime(time);
        }
    }

    @Override
    public void onTileRemoved(final DataTile tile) {
        // do nothing
    }

    /**
     * Sets the geographical boundaries of the renderer. These are the boundaries that particles will
     * be created at. The particles will not be rendered after they leave the boundaries.
     * <p>
     * Bounds can only be set before this object is initialized.
     *
     * @param bounds geographical boundaries where particles can exist
     * @throws NullPointerException if bounds is null
     */
    public void setBounds(final LatLngBounds bounds) {
        synchronized (lock) {
            // Bounds size the clip region and the bitmap grid, so they may only change before
            // initialization.
            Preconditions.checkState(!particleSystem.isInitialized(),
                "Must call setBounds() before initializing graphics.");
            bitmapManager.setBounds(bounds);
            particleSystem.getGenerator().setClipBounds(bounds);
        }
    }

    /**
     * How long the particles will stay on the screen before they disappear.
     *
     * @param milliseconds the duration in milliseconds
     * @throws IllegalArgumentException if milliseconds is a non positive number
     */
    public void setDuration(final long milliseconds) {
        synchronized (lock) {
            particleSystem.getGenerator().setDuration(milliseconds);
        }
    }

    /**
     * The rate new particles will be created per second.
     *
     * @param emissionRate rate of particle creation
     * @throws IllegalArgumentException if emissionRate is a negative number
     */
    public void setEmissionRate(final int emissionRate) {
        synchronized (lock) {
            particleSystem.getGenerator().setEmissionRate(emissionRate);
        }
    }

    /**
     * The maximum number of particles that can appear at one time.
     *
     * @param numberOfParticles maximum number of particles
     * @throws IllegalArgumentException if numberOfParticles is a negative number
     */
    public void setMaxNumberOfParticles(final int numberOfParticles) {
        synchronized (lock) {
            particleSystem.getGenerator().setMaxNumberOfParticles(numberOfParticles);
        }
    }

    /**
     * How long a particle will fade in when it first appears. The duration of the fade
     * will not change if the duration of the particle is changed. Instead, the
     * fade will end earlier when duration is decreased. If duration is increased
     * the fade will remain the same and will become a smaller percentage of the duration.
     *
     * @param milliseconds the duration in milliseconds
     * @throws IllegalArgumentException if milliseconds is a negative number
     */
    public void setFadeInDuration(final long milliseconds) {
        synchronized (lock) {
            particleSystem.getGenerator().setFadeInDuration(milliseconds);
        }
    }

    /**
     * How long a particle will fade out before it disappears. The duration of the fade
     * will not change if the duration of the particle is changed. Instead, the
     * fade will end earlier when duration is decreased. If duration is increased
     * the fade will remain the same and will become a smaller percentage of the duration.
     *
     * @param milliseconds the duration in milliseconds
     * @throws IllegalArgumentException if milliseconds is a negative number
     */
    public void setFadeOutDuration(final long milliseconds) {
        synchronized (lock) {
            particleSystem.getGenerator().setFadeOutDuration(milliseconds);
        }
    }

    @Override
    public void onZoomBegin() {
        synchronized (lock) {
            // Particle durations are scaled up while zooming, which keeps them alive through the
            // gesture.
            particleSystem.getGenerator().setDurationScale(ZOOMING_DURATION_SCALE);
        }
    }

    @Override
    public void onZoomEnd() {
        synchronized (lock) {
            particleSystem.getGenerator().setDurationScale(NORMAL_DURATION_SCALE);
        }
    }

    @GuardedBy("lock")
    private void checkGraphicsInitialized() {
        Preconditions.checkState(particleSystem.isInitialized(), "cannot modify layer before initializing graphics or after destroying the graphics");
    }

    /**
     *  The Particle System Renderer does not use {@link MapTileLayer}, so it returns null.
     */
    @CheckForNull
    @Override
    public MapTileLayer getGraphicsLayer() {
        return null;
    }
}
