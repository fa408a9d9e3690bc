package com.weather.pangea;

import android.content.res.AssetManager;

import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.map.PangeaCoordProvider;

import org.greenrobot.eventbus.EventBus;

import javax.annotation.ParametersAreNonnullByDefault;

import net.jcip.annotations.Immutable;

/**
 * What the layers and renderers of one map share: the map's event bus, how it projects coordinates,
 * the assets the renderers load from, how many tiles a layer caches and how far (in pixels) around a
 * touch a hit still counts.
 */
@Immutable
@ParametersAreNonnullByDefault
public class PangeaConfig {

    /**
     * Tiles kept per layer when no other size is given.
     */
    public static final int DEFAULT_TILE_CACHE_SIZE = 128;

    /**
     * Pixels around a touch when no other padding is given.
     */
    public static final int DEFAULT_TOUCH_PADDING = 10;

    private final EventBus eventBus;
    private final PangeaCoordProvider coordProvider;
    private final AssetManager assetManager;
    private final int tileCacheSize;
    private final int touchPadding;

    public PangeaConfig(EventBus eventBus, PangeaCoordProvider coordProvider, AssetManager assetManager) {
        // Uses the defaults of 128 tiles per layer and 10 px of touch padding.
        this(eventBus, coordProvider, assetManager, DEFAULT_TILE_CACHE_SIZE, DEFAULT_TOUCH_PADDING);
    }

    public PangeaConfig(EventBus eventBus, PangeaCoordProvider coordProvider, AssetManager assetManager,
                        int tileCacheSize, int touchPadding) {
        // References are checked here, at construction, so the getters never hand out null.
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
        this.coordProvider = Preconditions.checkNotNull(coordProvider, "coordProvider cannot be null");
        this.assetManager = Preconditions.checkNotNull(assetManager, "assetManager cannot be null");
        // The tile cache size must be above 0. The touch padding is not checked, so 0 or a
        // negative value is kept as given.
        Preconditions.checkArgument(tileCacheSize > 0, "tileCacheSize must be positive, was %s", tileCacheSize);
        this.tileCacheSize = tileCacheSize;
        this.touchPadding = touchPadding;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public PangeaCoordProvider getCoordProvider() {
        return coordProvider;
    }

    public AssetManager getAssetManager() {
        return assetManager;
    }

    public int getTileCacheSize() {
        return tileCacheSize;
    }

    public int getTouchPadding() {
        return touchPadding;
    }
}
