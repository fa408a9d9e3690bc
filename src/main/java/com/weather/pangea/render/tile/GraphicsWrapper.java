package com.weather.pangea.render.tile;

import android.content.res.AssetManager;
import android.support.annotation.RestrictTo;
import android.support.annotation.VisibleForTesting;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.graphics.Layer;
import com.weather.pangea.graphics.MapGraphics;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.map.PangeaCoordProvider;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Object for managing the native resources needed over the lifetime of the particle system.
 * All the methods of this class are {@linkplain ThreadSafe thread safe} and {@linkplain
 * GuardedBy locked} so that wrapped instances of this class can be assumed to be thread safe.
 *
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class GraphicsWrapper {
    /**
     * Assigned in initialize and read by setScreenBounds only while mapGraphics is non-null, so it
     * is set before any projection is attempted.
     */
    @GuardedBy("lock")
    private PangeaCoordProvider pangeaCoordProvider;
    @GuardedBy("lock")
    private MapGraphics mapGraphics;
    @Nullable
    @GuardedBy("lock")
    private LatLngBounds screenBounds;
    private final Object lock = new Object();

    /**
     * Initialize all of the native resources and set the current bounds.
     */
    void initialize(PangeaConfig pangeaConfig) {
        // World bounds are projected from the provider just assigned, so the provider must be
        // stored before the graphics are configured.
        synchronized (lock) {
            pangeaCoordProvider = pangeaConfig.getCoordProvider();
            // create native objects
            mapGraphics = createGraphics(pangeaConfig.getAssetManager());
            // update world and screen bounds
            final LatLng maxNE = new LatLng(90.0, 180.0);
            final LatLng maxSW = new LatLng(-90.0, -180.0);
            final LatLngBounds maxBounds = new LatLngBounds(maxNE, maxSW);
            final MapRect worldBounds = pangeaCoordProvider.getProjectedRectForLatLngBounds(maxBounds);
            mapGraphics.setWorldBounds(worldBounds);

            // update screen bounds if they have been set
            if (screenBounds != null) {
                final MapRect bounds = pangeaCoordProvider.getProjectedRectForLatLngBounds(
                    screenBounds);
                mapGraphics.setScreenBounds(bounds);
            }
        }
    }

    /**
     * Set the current screen bounds.
     */
    void setScreenBounds(final LatLngBounds screenBounds) {
        // The bounds are always stored, even with no graphics yet, so a later initialize can apply
        // them.
        synchronized (lock) {
            this.screenBounds = screenBounds;
            if (mapGraphics != null) {
                final MapRect bounds = pangeaCoordProvider.getProjectedRectForLatLngBounds(this.screenBounds);
                mapGraphics.setScreenBounds(bounds);
            }
        }
    }

    /**
     * Overridable so that tests can supply graphics without creating native resources.
     */
    @VisibleForTesting
    MapGraphics createGraphics(final AssetManager assetManager) {
        return new MapGraphics(assetManager);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    MapGraphics getMapGraphics() {
        synchronized (lock) {
            checkGraphicsInitialized();
            return mapGraphics;
        }
    }

    /**
     * Destroy all of the native resources.
     */
    void destroy() {
        // Calling this again is a no-op, and after it every guarded method fails its state check
        // until initialize runs again.
        synchronized (lock) {
            if (mapGraphics != null) {
                mapGraphics.destroy();
                mapGraphics = null;
            }
        }
    }

    void addLayer(final Layer layer) {
        synchronized (lock) {
            checkGraphicsInitialized();
            mapGraphics.addLayer(layer);
        }
    }

    void removeLayer(final Layer layer) {
        synchronized (lock) {
            checkGraphicsInitialized();
            mapGraphics.removeLayer(layer);
        }
    }

    MapGraphics.ParticleSystem createParticleSystem(final String xml) {
        synchronized (lock) {
            checkGraphicsInitialized();
            return mapGraphics.createParticleSystemWithXML(xml);
        }
    }

    /**
     * Callers must hold the lock, since mapGraphics may be cleared by destroy on another thread.
     */
    @GuardedBy("lock")
    private void checkGraphicsInitialized() {
        Preconditions.checkState(mapGraphics != null, "cannot modify layer before initializing graphics or after destroying the graphics");
    }
}
