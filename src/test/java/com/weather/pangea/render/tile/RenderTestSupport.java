/*
 * Supplies the shared fixtures for the renderer tests. config() builds a map configuration from a
 * new EventBus, the DEGREES coordinate provider and the Robolectric application's assets.
 * product() builds a ProductInfo whose metadata holds only a data URL and a tile size. Tests pass
 * config() to each renderer's initialize and product() to createTile.
 */
package com.weather.pangea.render.tile;

import com.weather.pangea.PangeaConfig;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.map.PangeaCoordProvider;
import com.weather.pangea.model.tile.ProductInfo;
import com.weather.pangea.model.tile.ProductInfoBuilder;
import com.weather.pangea.model.tile.ProductMetaDataBuilder;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

/**
 * What the renderer tests share: a map configuration whose projection is plain degrees, and
 * products with a given tile size.
 */
public final class RenderTestSupport {

    /**
     * The projection is the identity: the north-east latitude and longitude, then the south-west
     * ones, go into MapRect in that order, narrowed to float.
     */
    public static final PangeaCoordProvider DEGREES = new PangeaCoordProvider() {
        @Override
        public MapRect getProjectedRectForLatLngBounds(LatLngBounds bounds) {
            return new MapRect((float) bounds.getNorthEast().getLatitude(), (float) bounds.getNorthEast().getLongitude(),
                    (float) bounds.getSouthWest().getLatitude(), (float) bounds.getSouthWest().getLongitude());
        }
    };

    private RenderTestSupport() {
    }

    public static PangeaConfig config() {
        // Each call makes a new EventBus, so events posted in one test reach no other test's
        // config. RuntimeEnvironment only works under the Robolectric runner.
        return new PangeaConfig(new EventBus(), DEGREES, RuntimeEnvironment.getApplication().getAssets());
    }

    /**
     * Renderers take tile size from this metadata; for example, product(8, 4) yields tiles with
     * width 8 and height 4.
     */
    public static ProductInfo product(int tileWidth, int tileHeight) {
        return new ProductInfoBuilder()
                .setMetaData(new ProductMetaDataBuilder().setDataUrl("http://127.0.0.1/tiles")
                        .setTileWidth(tileWidth).setTileHeight(tileHeight).build())
                .build();
    }
}
