package com.weather.pangea.layer.tile;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.CombiningTileReceiver;
import com.weather.pangea.dal.DataProvider;
import com.weather.pangea.dal.TileDownloadCalculator;
import com.weather.pangea.dal.TileReceiver;
import com.weather.pangea.dal.TileResultCombiner;
import com.weather.pangea.graphics.NativeBuffer;
import com.weather.pangea.layer.tile.internal.ProductTypeGroup;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.render.tile.TileRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A tile layer (raster, radar or particles) whose tiles are held by a {@link DefaultTileManager}:
 * the tiles of the primary products' time nearest the map time are shown, and those of the other
 * products are downloaded with them (through the result combiners, when there are any). Built by
 * {@link TileLayerBuilder} and {@link ParticleLayerBuilder}.
 *
 * @param <R> the type of the renderer
 */
@NotThreadSafe
public class TileLayer<R extends TileRenderer> extends AbstractTileLayer<R> {
    /**
     * Loaded tiles of coarser levels are shown while the target level loads, but a time counts as
     * loaded only once its target tiles are.
     */
    private static final boolean LOADED_INCLUDES_PLACEHOLDERS = false;
    /**
     * Turns on the coarser-level placeholders that are shown while the target tiles load.
     */
    private static final boolean USE_PLACEHOLDERS = true;

    TileLayer(String id, R renderer, PangeaConfig pangeaConfig, TileDownloadCalculator calculator,
              DataProvider<NativeBuffer> dataProvider, Map<Integer, ProductTypeGroup> groups, int primaryProductType,
              List<ProductIdentifier> products, Collection<TileResultCombiner> combiners) {
        super(id, renderer, pangeaConfig, new DefaultTileManager(renderer, calculator, pangeaConfig.getTileCacheSize(),
            LOADED_INCLUDES_PLACEHOLDERS, USE_PLACEHOLDERS), dataProvider, groups, primaryProductType, products, null);
        // A copy of the groups, so taking the primary group out leaves the map unchanged.
        final Collection<ProductTypeGroup> supportGroups = new ArrayList<>(groups.values());
        supportGroups.remove(primaryGroup);
        // With no combiners, results go straight to the layer's own receiver.
        final TileReceiver<NativeBuffer, String> tileReceiver =
            combiners.isEmpty() ? receiver : new CombiningTileReceiver<String>(receiver, combiners);
        addRequester(id, calculator, primaryGroup, supportGroups, tileReceiver);
    }

    /**
     * The tile manager and the renderer get the primary products' times nearest the map times.
     */
    @Override
    protected void updateTimes() {
        // -1 stands for no time; then neither the renderer nor the tile manager is given a shown
        // time.
        final Long displayTime = currentTime == -1 ? null : primaryGroup.getTileDisplayTime(currentTime);
        final Long displayLoadingTime = loadingTime == -1 ? null : primaryGroup.getTileDisplayTime(loadingTime);
        // Without a display time, the renderer and the manager keep the time they had.
        if (displayTime != null) {
            renderer.setCurrentTime(displayTime, displayTime);
            tileManager.setCurrentTime(displayTime, frameDelay);
        }
        // After the time shown, so the tiles kept from eviction are those of both new times.
        tileManager.setLoadingTime(displayLoadingTime == null ? -1 : displayLoadingTime, frameDelay);
        super.updateTimes();
    }
}
