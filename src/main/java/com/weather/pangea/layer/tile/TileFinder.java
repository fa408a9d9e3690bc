package com.weather.pangea.layer.tile;

import com.weather.pangea.dal.TileTimeKey;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.tile.cache.TileLruCacheManager;
import com.weather.pangea.render.tile.DataTile;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Finds placeholders in a tile cache: for a tile not loaded yet, the loaded tile of the same time
 * at the nearest coarser level of detail that covers it.
 */
@ThreadSafe
class TileFinder {
    private final TileLruCacheManager<DataTile> cacheManager;

    TileFinder(TileLruCacheManager<DataTile> cacheManager) {
        this.cacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager cannot be null");
    }

    /**
     * @return the placeholder of each tile of the bounds at the level of detail that is not loaded
     * and has one
     */
    Map<Tile, DataTile> findPlaceholders(LatLngBounds bounds, int lod, long time) {
        final Map<Tile, DataTile> placeholders = new HashMap<>();
        for (Tile tile : Tile.tilesInBounds(bounds, lod)) {
            final DataTile dataTile = cacheManager.get(new TileTimeKey(tile, time));
            if (dataTile != null && dataTile.isLoaded()) {
                continue;
            }
            // Walks coarser levels from the nearest one down to zoom 0, so the finest loaded
            // parent is the placeholder.
            for (int zoom = lod - 1; zoom >= 0; zoom--) {
                final int shift = lod - zoom;
                // Each level up halves the coordinates, so shifting by the level difference finds
                // the parent; tile (13, 6) at lod 5 has parent (3, 1) at zoom 3.
                final Tile parent = Tile.fromCoordinates(tile.getX() >> shift, tile.getY() >> shift, zoom);
                final DataTile placeholder = cacheManager.get(new TileTimeKey(parent, time));
                // A parent with empty data is skipped, and the search goes on to coarser levels.
                if (placeholder != null && placeholder.isLoaded() && !placeholder.isDataEmpty()) {
                    placeholders.put(tile, placeholder);
                    break;
                }
            }
        }
        return placeholders;
    }
}
