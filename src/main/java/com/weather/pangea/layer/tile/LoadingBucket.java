package com.weather.pangea.layer.tile;

import com.weather.pangea.render.tile.DataTile;

import java.util.ArrayList;
import java.util.Collection;

import net.jcip.annotations.NotThreadSafe;

/**
 * A bucket of tiles that still need to be loaded and is notified of tiles that are complete.
 * Reports everything loaded once all outstanding tiles are complete or removed.
 */
@NotThreadSafe
class LoadingBucket {

    private final Collection<DataTile> tilesBeingLoaded = new ArrayList<>(10);

    void addTile(DataTile tile) {
        // Tiles that are already loaded are never tracked, so adding only loaded tiles leaves the
        // bucket reporting everything loaded. A tile already tracked is not tracked twice, as its
        // completion removes one entry.
        if (!tile.isLoaded() && !tilesBeingLoaded.contains(tile)) {
            tilesBeingLoaded.add(tile);
        }
    }

    boolean isEverythingLoaded() {
        return tilesBeingLoaded.isEmpty();
    }

    void onTileComplete(DataTile tile) {
        // Removing a tile that is not tracked has no effect, and each call removes only one
        // matching entry.
        tilesBeingLoaded.remove(tile);
    }

    void removeTile(DataTile tile) {
        tilesBeingLoaded.remove(tile);
    }
}
