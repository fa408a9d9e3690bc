/*
 * Checks the map settings that the app's settings manager builds from the shipped configuration:
 * raster layers, geo overlays and the data provider's parameters. Settings objects are fetched per
 * settings mode, so two mode constants show that choices in one mode leave the other untouched. A
 * second settings manager built on the same application reads back what the first stored, which
 * shows persistence. Localized names are read through a German configuration context next to the
 * application's default one.
 */
package com.belronor.wxlib.map.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.WSIAppSettingsManager;
import com.belronor.mapsdk.map.GeoDataType;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.overlaydataprovider.TeSerra;
import com.belronor.wxlib.map.settings.overlaydataprovider.WSIMapOverlayDataProviderSettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.LayerTimeDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {

    /**
     * Two modes, so changes stored under ALERT_MODE can be shown absent from PAGE_MODE.
     */
    private static final int PAGE_MODE = 1;
    private static final int ALERT_MODE = 2;

    private final WSIApp mApp = (WSIApp) RuntimeEnvironment.getApplication();

    /**
     * The shipped configuration: raster layers with their products and localized names, the
     * selected one current; the lightning overlay; the Tessera parameters, whose domain a
     * preference replaces.
     */
    @Test
    public void shippedConfigurationIsReadIntoLayersOverlaysAndTessera() {
        // Built from a copy of the app's configuration with the German locale, so name lookups
        // resolve German resources.
        Context german = germanContext();
        WSIMapRasterLayerOverlaySettings layers = mApp.getSettingsManager()
                .getMapSettings(WSIMapRasterLayerOverlaySettings.class, PAGE_MODE);
        List<String> layerIds = new ArrayList<>();
        for (Layer layer : layers.getLayers()) {
            layerIds.add(layer.getLayerIdentifier());
        }
        // Order follows the configuration; later lookups use index 0 for radar and 1 for clouds.
        assertEquals("[radar, clouds]", layerIds.toString());
        Layer radar = layers.getCurrentLayer();
        assertEquals("radar", radar.getLayerIdentifier());
        assertEquals("radar_live", radar.getDataType());
        // Each time display mode resolves to its own product id of the layer.
        assertEquals("radar_obs", LayerTimeDisplayMode.PAST.getProductId(radar));
        assertEquals("radar_fcst", LayerTimeDisplayMode.FUTURE.getProductId(radar));
        assertEquals("Wolken", layers.getLayers().get(1).getName(german));
        assertEquals("Clouds", layers.getLayers().get(1).getName(mApp));

        GeoOverlay lightning = mApp.getSettingsManager()
                .getMapSettings(WSIMapGeoDataOverlaySettings.class, PAGE_MODE)
                .getGeoOverlays().getAvailableGeoOverlays().get(0);
        assertEquals(GeoDataType.LIGHTNING, lightning.getType());
        assertEquals("lightning", lightning.getGeoFeatureId());
        assertEquals("Blitze", lightning.getName(german));
        assertEquals("Lightning", lightning.getName(mApp));

        TeSerra teSerra = new WSIMapOverlayDataProviderSettings(mApp).getTeSerra();
        assertEquals("https://maps.example", teSerra.getDomain());
        assertEquals("201205", teSerra.getRelease());
        assertEquals("en-US", teSerra.getCulture());
        assertEquals("belronor", teSerra.asMap().get("TesseraMemberId"));
        assertEquals("weather", teSerra.asMap().get("TesseraMapId"));
        // The preference overrides the configured domain for settings created after it is stored,
        // as the new instance below shows.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(WSIMapOverlayDataProviderSettings.KEY_TESSERA_DOMAIN, "http://127.0.0.1:8080").apply();
        assertEquals("http://127.0.0.1:8080", new WSIMapOverlayDataProviderSettings(mApp).getTeSerra().getDomain());
    }

    /**
     * A product whose feature is disabled is not supported; a layer loops while it has a supported
     * product.
     */
    @Test
    public void featuresDecideWhichTimesALayerSupports() {
        WSIMapRasterLayerOverlaySettings settings = mApp.getSettingsManager()
                .getMapSettings(WSIMapRasterLayerOverlaySettings.class, PAGE_MODE);
        Layer radar = settings.getLayers().get(0);
        Layer clouds = settings.getLayers().get(1);
        // Radar has a supported forecast product and clouds only an observed one, so FUTURE holds
        // for radar alone.
        assertTrue(LayerTimeDisplayMode.FUTURE.supported(radar, settings));
        assertTrue(LayerTimeDisplayMode.PAST.supported(clouds, settings));
        assertFalse(LayerTimeDisplayMode.FUTURE.supported(clouds, settings));
        // A null layer is unsupported rather than an error.
        assertFalse(LayerTimeDisplayMode.FUTURE.supported(null, settings));
        // True because at least one layer has a supported product.
        assertTrue(settings.isLoopingAvailable());
    }

    /**
     * The current layer and the enabled overlays are kept per settings mode; listeners hear the
     * changes, except the one the caller excludes.
     */
    @Test
    public void choicesArePersistedPerSettingsModeAndTold() {
        WSIMapRasterLayerOverlaySettings layers = mApp.getSettingsManager()
                .getMapSettings(WSIMapRasterLayerOverlaySettings.class, ALERT_MODE);
        List<String> told = new ArrayList<>();
        layers.registerOnChangeListener(new WSIMapRasterLayerOverlaySettings.OnChangeListener() {
            @Override
            public void onCurrentMapLayerChanged(Layer layer) {
                told.add(layer.getLayerIdentifier());
            }

            @Override
            public void onCurrentLayerDataDisplayModeChanged(LayerDataDisplayMode mode) {
                told.add(mode.name());
            }
        });
        layers.setCurrentMapLayer(layers.getLayers().get(1));
        // Setting the same layer twice notifies once: the expected list holds clouds a single
        // time.
        layers.setCurrentMapLayer(layers.getLayers().get(1));
        layers.setCurrentLayerDataDisplayMode(LayerDataDisplayMode.LOOPING);

        WSIMapGeoDataOverlaySettings overlays = mApp.getSettingsManager()
                .getMapSettings(WSIMapGeoDataOverlaySettings.class, ALERT_MODE);
        GeoOverlay lightning = overlays.getGeoOverlays().getAvailableGeoOverlays().get(0);
        WSIMapGeoDataOverlaySettings.OnChangeListener excluded = (overlay, enabled) -> told.add("excluded");
        overlays.registerOnChangeListener(excluded);
        overlays.registerOnChangeListener((overlay, enabled) -> told.add(overlay.getOverlayIdentifier() + enabled));
        assertFalse(overlays.isGeoOverlayEnabled(lightning));
        // The caller's own listener is excluded, so only the second listener adds lightningtrue.
        overlays.setGeoOverlayEnabled(lightning, true, excluded);
        assertEquals("[clouds, LOOPING, lightningtrue]", told.toString());

        // A new manager on the same application reads the stored choices back.
        WSIAppSettingsManager restarted = new WSIAppSettingsManager(mApp);
        assertEquals("clouds", restarted.getMapSettings(WSIMapRasterLayerOverlaySettings.class, ALERT_MODE)
                .getCurrentLayer().getLayerIdentifier());
        assertTrue(restarted.getMapSettings(WSIMapGeoDataOverlaySettings.class, ALERT_MODE)
                .isGeoOverlayEnabled(lightning));
        // PAGE_MODE still has its defaults: radar is current and lightning is off.
        assertEquals("radar", restarted.getMapSettings(WSIMapRasterLayerOverlaySettings.class, PAGE_MODE)
                .getCurrentLayer().getLayerIdentifier());
        assertFalse(restarted.getMapSettings(WSIMapGeoDataOverlaySettings.class, PAGE_MODE)
                .isGeoOverlayEnabled(lightning));
    }

    private Context germanContext() {
        // Copied, so setting the locale leaves the application's own configuration unchanged.
        Configuration configuration = new Configuration(mApp.getResources().getConfiguration());
        configuration.setLocale(Locale.GERMANY);
        return mApp.createConfigurationContext(configuration);
    }
}
