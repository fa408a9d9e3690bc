package com.belronor.wxlib.map.settings.rasterlayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.wxlib.map.settings.MapConfiguration;
import com.belronor.wxlib.map.settings.features.Features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The raster layers of one kind of map screen (its settings mode): the configured layers, the
 * current one (kept in preferences; first the configuration's selected layer) and whether it
 * shows one frame or loops. The map follows the changes through an {@link OnChangeListener};
 * created by the settings manager. Used from the main thread.
 */
public class WSIMapRasterLayerOverlaySettings {

    private static final String PREFERENCES_NAME = "map_settings";
    /**
     * The settings mode is appended, so each kind of map screen keeps its own current layer, e.g.
     * "current_layer_1".
     */
    private static final String KEY_CURRENT_LAYER = "current_layer_";

    /**
     * Hears the changes of the current layer and of its data display mode.
     */
    public interface OnChangeListener {
        void onCurrentMapLayerChanged(Layer layer);

        void onCurrentLayerDataDisplayModeChanged(LayerDataDisplayMode mode);
    }

    private final SharedPreferences mPreferences;
    private final String mCurrentLayerKey;
    private final List<Layer> mLayers = new ArrayList<>();
    private final Features mFeatures;
    private final List<OnChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private Layer mCurrentLayer;
    /**
     * Not stored, so every start begins with one frame.
     */
    private LayerDataDisplayMode mCurrentLayerDataDisplayMode = LayerDataDisplayMode.STATIC;

    public WSIMapRasterLayerOverlaySettings(final Context context, final int settingsMode) {
        final MapConfiguration configuration = MapConfiguration.get(context);
        for (final MapConfiguration.Element element : configuration.getElements("layer")) {
            final Layer layer = new Layer(element);
            mLayers.add(layer);
            // Only the first selected layer counts; later ones marked selected are ignored.
            if (mCurrentLayer == null && layer.isSelected()) {
                mCurrentLayer = layer;
            }
        }
        // Without a selected layer the first one is current; with no layers at all it stays null.
        if (mCurrentLayer == null && !mLayers.isEmpty()) {
            mCurrentLayer = mLayers.get(0);
        }
        mFeatures = new Features(configuration);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mCurrentLayerKey = KEY_CURRENT_LAYER + settingsMode;
        // A stored id beats the configured choice. An id no longer configured matches nothing and
        // leaves that choice.
        final String currentLayerId = mPreferences.getString(mCurrentLayerKey, null);
        for (final Layer layer : mLayers) {
            if (layer.getLayerIdentifier().equals(currentLayerId)) {
                mCurrentLayer = layer;
            }
        }
    }

    /**
     * @return the configured layers, in the configuration's order
     */
    public List<Layer> getLayers() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(mLayers);
    }

    public Layer getCurrentLayer() {
        return mCurrentLayer;
    }

    /**
     * Makes the layer current and keeps it for the next start.
     */
    public void setCurrentMapLayer(final Layer layer) {
        // Null is ignored. Layers compare by definition, so a different but equal instance is not
        // made current and nobody is told.
        if (layer == null || layer.equals(mCurrentLayer)) {
            return;
        }
        mCurrentLayer = layer;
        // Kept by identifier, which the constructor matches against the configured layers on the
        // next start.
        mPreferences.edit().putString(mCurrentLayerKey, layer.getLayerIdentifier()).apply();
        for (final OnChangeListener listener : mListeners) {
            listener.onCurrentMapLayerChanged(layer);
        }
    }

    public LayerDataDisplayMode getCurrentLayerDataDisplayMode() {
        return mCurrentLayerDataDisplayMode;
    }

    public void setCurrentLayerDataDisplayMode(final LayerDataDisplayMode mode) {
        // Setting the mode it already has tells nobody.
        if (mode == mCurrentLayerDataDisplayMode) {
            return;
        }
        mCurrentLayerDataDisplayMode = mode;
        for (final OnChangeListener listener : mListeners) {
            listener.onCurrentLayerDataDisplayModeChanged(mode);
        }
    }

    /**
     * @return whether the current layer has frames to loop: past or future ones
     */
    public boolean isLoopingAvailable() {
        // Looping needs frames on at least one side of now, and the features must allow that
        // product.
        return LayerTimeDisplayMode.PAST.supported(mCurrentLayer, this)
                || LayerTimeDisplayMode.FUTURE.supported(mCurrentLayer, this);
    }

    /**
     * @return whether the configuration's features let the product be shown
     */
    public boolean isProductEnabled(final String productId) {
        return mFeatures.isProductEnabled(productId);
    }

    public void registerOnChangeListener(final OnChangeListener listener) {
        mListeners.add(listener);
    }

    public void unregisterOnChangeListener(final OnChangeListener listener) {
        mListeners.remove(listener);
    }
}
