package com.weather.pangea.layer.tile.radar;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.graphics.RadarMotionTile;
import com.weather.pangea.layer.tile.AbstractTileLayer;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.render.tile.radar.RadarAdvectionRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A radar layer advected between its frames: radar tiles (the primary products) and motion tiles
 * (types {@value RadarMotionTile#U_TYPE} and {@value RadarMotionTile#V_TYPE}) are downloaded each with
 * their own calculator into a {@link RadarAdvectionTileManager}, which works out the frames to
 * advect between from the map time. Built by {@link RadarAdvectionLayerBuilder}.
 *
 * @param <R> the type of the renderer
 */
@NotThreadSafe
public class RadarAdvectionLayer<R extends RadarAdvectionRenderer> extends AbstractTileLayer<R> {

    RadarAdvectionLayer(String id, R renderer, PangeaConfig pangeaConfig, TileDownloadCalculator radarCalculator,
                        TileDownloadCalculator motionCalculator, DataProvider<NativeBuffer> dataProvider,
                        Map<Integer, ProductTypeGroup> groups, int primaryProductType, List<ProductIdentifier> products) {
        // The tile manager works with the primary group alone. The tile cache size is given for
        // both of its caches.
        super(id, renderer, pangeaConfig, new RadarAdvectionTileManager(renderer, radarCalculator, motionCalculator,
                groups.get(primaryProductType), pangeaConfig.getTileCacheSize(), pangeaConfig.getTileCacheSize(),
                false, false),
            dataProvider, groups, primaryProductType, products, null);
        // Made after super, because primaryGroup and addRequester come from the base layer.
        final Collection<ProductTypeGroup> radarSupportGroups = new ArrayList<>();
        final Collection<ProductTypeGroup> motionSupportGroups = new ArrayList<>();
        for (Map.Entry<Integer, ProductTypeGroup> entry : groups.entrySet()) {
            // The Integer key unboxes, so the type is compared by value. The V group supports the
            // motion request, and the U group leads it.
            if (entry.getKey() == RadarMotionTile.V_TYPE) {
                motionSupportGroups.add(entry.getValue());
            } else if (entry.getKey() != RadarMotionTile.U_TYPE && entry.getValue() != primaryGroup) {
                radarSupportGroups.add(entry.getValue());
            }
        }
        addRequester(id, radarCalculator, primaryGroup, radarSupportGroups, receiver);
        final ProductTypeGroup motionGroup = getGroup(RadarMotionTile.U_TYPE);
        // Motion tiles are requested only when the layer has a U group. The suffix keeps the
        // motion requester's id apart from the radar one.
        if (motionGroup != null) {
            addRequester(id + "-motion", motionCalculator, motionGroup, motionSupportGroups, receiver);
        }
    }

    /**
     * The tile manager gets the map times; it finds the loaded frames around them itself.
     */
    @Override
    protected void updateTimes() {
        // -1 means no map time yet, and the tile manager is left as it was. The frame delay bounds
        // how far ahead the next frame may be.
        if (currentTime != -1) {
            tileManager.setCurrentTime(currentTime, frameDelay);
            tileManager.setLoadingTime(loadingTime, frameDelay);
        }
        // Runs after the tile manager has the new times.
        super.updateTimes();
    }
}
