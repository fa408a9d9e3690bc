package com.weather.pangea.layer.tile;

import android.support.annotation.RestrictTo;

import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.cache.OnCacheEntryRemovedListener;
import com.weather.pangea.render.tile.DataTile;
import com.weather.pangea.render.tile.TileRenderer;

import javax.annotation.Nullable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Listener for when a DataTile stops being used. This handles notifying the renderer and the
 * TileDataManager that this tile is no longer used, and destroys the tile.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class OnMapTileCacheEntryRemoved implements OnCacheEntryRemovedListener<DataTile> {

    private final Object lock;
    @GuardedBy("lock")
    private TileDataManager tileDataManager;

    final TileRenderer renderer;

    public OnMapTileCacheEntryRemoved(Object lock, TileRenderer renderer) {
        this.lock = Preconditions.checkNotNull(lock, "dataManagerLock cannot be null");
        this.renderer = Preconditions.checkNotNull(renderer, "render cannot be null");
    }

    /**
     * Sets the TileDataManager for receiving updates related to the cache of tiles in
     * TileRepositories.
     * @param tileDataManager a TileDataManager
     */
    public void setTileDataManager(TileDataManager tileDataManager) {
        // The lock is shared with the caller, so this assignment is made under the same lock as
        // the data manager's users.
        synchronized (lock) {
            this.tileDataManager = Preconditions.checkNotNull(tileDataManager, "tileDataManager cannot be null");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void entryRemoved(boolean evicted,
                             TileTimeKey key,
                             DataTile tile,
                             @Nullable DataTile replaced) {
        // The renderer is told first, then the data manager, and only then is the tile destroyed,
        // so neither of them keeps a tile that has been freed.
        renderer.onTileRemoved(tile);
        synchronized (lock) {
            // Fails with a NullPointerException if setTileDataManager has not been called before
            // the first removal.
            tileDataManager.removeTile(tile);
        }
        tile.destroy();
    }
}
