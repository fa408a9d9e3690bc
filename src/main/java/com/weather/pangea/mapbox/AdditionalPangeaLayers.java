/*
 * Static factories that hand out layer builders already wired for a Mapbox MapView. The overlay
 * and feature builders get a renderer from MapboxRuntimeStyleOverlayRenderer.createDataDriven for
 * the given view. The tiled and animating feature builders also get a new
 * PyramidTileDownloadCalculator. The two vector tile builders receive the view in their
 * constructors instead. Each call returns a fresh builder that the caller can configure further
 * before building.
 */
package com.weather.pangea.mapbox;

import com.mapbox.mapboxsdk.maps.MapView;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.dal.PyramidTileDownloadCalculator;
import com.weather.pangea.layer.overlay.AnimatingFeatureLayerBuilder;
import com.weather.pangea.layer.overlay.DataFeatureLayerBuilder;
import com.weather.pangea.layer.overlay.FeatureLayerBuilder;
import com.weather.pangea.layer.overlay.OverlayLayerBuilder;
import com.weather.pangea.layer.overlay.TiledFeatureLayerBuilder;
import com.weather.pangea.mapbox.layer.vector.DataVectorTileLayerBuilder;
import com.weather.pangea.mapbox.layer.vector.VectorTileLayerBuilder;
import com.weather.pangea.mapbox.renderer.overlay.MapboxRuntimeStyleOverlayRenderer;

import net.jcip.annotations.NotThreadSafe;

/**
 * The various additional layers supported by this renderer.
 */
@NotThreadSafe
public final class AdditionalPangeaLayers {

    /**
     * Blocks instantiation, since the class only serves its static methods.
     */
    private AdditionalPangeaLayers() {
        //private constructor;
    }

    /**
     * createDataDriven is called once per invocation, so each builder is set up with whatever
     * renderer that call returns for this mapView.
     */
    public static FeatureLayerBuilder featureLayer(PangeaConfig config, MapView mapView) {
        return new FeatureLayerBuilder(config)
                .setRenderer(MapboxRuntimeStyleOverlayRenderer.createDataDriven(mapView));
    }

    public static DataFeatureLayerBuilder dataFeatureLayer(PangeaConfig config, MapView mapView) {
        return new DataFeatureLayerBuilder(config)
                .setRenderer(MapboxRuntimeStyleOverlayRenderer.createDataDriven(mapView));
    }

    public static TiledFeatureLayerBuilder tiledFeatureLayer(PangeaConfig config, MapView mapView) {
        // Tiled loading needs a download calculator as well as a renderer; a new
        // PyramidTileDownloadCalculator is made for each builder.
        return new TiledFeatureLayerBuilder(config)
                .setTileDownloadCalculator(new PyramidTileDownloadCalculator())
                .setRenderer(MapboxRuntimeStyleOverlayRenderer.createDataDriven(mapView));
    }

    /**
     * Configured the same way as tiledFeatureLayer, only with an animating builder.
     */
    public static AnimatingFeatureLayerBuilder animatingFeatureLayer(PangeaConfig config, MapView mapView) {
        return new AnimatingFeatureLayerBuilder(config)
                .setTileDownloadCalculator(new PyramidTileDownloadCalculator())
                .setRenderer(MapboxRuntimeStyleOverlayRenderer.createDataDriven(mapView));
    }

    public static OverlayLayerBuilder overlayLayer(PangeaConfig config, MapView mapView) {
        return new OverlayLayerBuilder(config)
                .setRenderer(MapboxRuntimeStyleOverlayRenderer.createDataDriven(mapView));
    }

    /**
     * No renderer is set here; the builder is given the MapView itself.
     */
    public static VectorTileLayerBuilder vectorTileLayer(PangeaConfig config, MapView mapView) {
        return new VectorTileLayerBuilder(config, mapView);
    }

    /**
     * @param config used for the map.
     * @param mapView around which map will be rendered.
     * @return a data driven vector tile layer.
     */
    public static DataVectorTileLayerBuilder dataVectorTileLayer(PangeaConfig config, MapView mapView) {
        return new DataVectorTileLayerBuilder(config, mapView);
    }
}
