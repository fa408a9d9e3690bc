/*
 * Reports a tile retrieval error by posting a LayerFailureEvent of type TILE_RETRIEVAL for the
 * stored layer on the EventBus.
 */
package com.weather.pangea.layer.tile;

import com.weather.pangea.event.LayerFailureEvent;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.FailureType;
import com.weather.pangea.layer.Layer;

import net.jcip.annotations.ThreadSafe;

import org.greenrobot.eventbus.EventBus;

@ThreadSafe
public class DefaultTileFailureListener implements TileManagerReceiver.TileFailureListener {

    private final EventBus eventBus;
    private final Layer layer;

    public DefaultTileFailureListener(final EventBus eventBus,
                               final Layer layer) {
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
        this.layer = Preconditions.checkNotNull(layer, "layer cannot be null");
    }

    @Override
    public void onError(final Tile tile) {
        // One event is posted per failure, and the failed tile itself is not passed into the
        // event.
        eventBus.post(new LayerFailureEvent(layer, FailureType.TILE_RETRIEVAL));
    }
}
