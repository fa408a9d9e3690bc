package com.belronor.android.framework.map.quickpicks;

import android.content.Context;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;

/**
 * A quick pick of the map page: a raster layer ({@link #TYPE_LAYER}) or a geo overlay
 * ({@link #TYPE_OVERLAY}) of the map configuration, named by its identifier, that one tap on the
 * map page chooses. It is selected while its layer is the current one or its overlay is switched
 * on ({@link #updateSelectedStates}). Equal quick picks have the same type and identifier.
 */
public class QuickPick {

    public static final int TYPE_LAYER = 0;
    public static final int TYPE_OVERLAY = 1;

    private final int mType;
    private final String mId;
    private boolean mSelected;

    /**
     * The identifier must not be null, since hashCode and equals call its methods.
     */
    QuickPick(int type, String id) {
        mType = type;
        mId = id;
    }

    public int getType() {
        return mType;
    }

    String getId() {
        return mId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * A manual choice lasts only until the next updateSelectedStates call, which recomputes it
     * from the map settings.
     */
    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * @return the raster layer of a layer quick pick, null when the configuration has none of its identifier
     */
    public Layer getLayer(Context context) {
        if (mType != TYPE_LAYER) {
            return null;
        }
        for (Layer layer : getLayerSettings(context).getLayers()) {
            // Matched by identifier against the configuration on each call. Nothing is cached, so
            // a changed configuration is seen at once.
            if (layer.getLayerIdentifier().equals(mId)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * @return the geo overlay of an overlay quick pick, null when the configuration has none of its identifier
     */
    public GeoOverlay getOverlay(Context context) {
        if (mType != TYPE_OVERLAY) {
            return null;
        }
        for (GeoOverlay overlay : getOverlaySettings(context).getGeoOverlays().getAvailableGeoOverlays()) {
            if (overlay.getOverlayIdentifier().equals(mId)) {
                return overlay;
            }
        }
        return null;
    }

    /**
     * @return the name of the layer or overlay for the user's locale, the identifier when it is gone
     */
    public String getTitle(Context context) {
        // Any type other than TYPE_LAYER is handled as an overlay. For an unknown type, getOverlay
        // returns null and the title is the identifier.
        if (mType == TYPE_LAYER) {
            Layer layer = getLayer(context);
            return layer == null ? mId : layer.getName(context);
        }
        GeoOverlay overlay = getOverlay(context);
        return overlay == null ? mId : overlay.getName(context);
    }

    /**
     * Selects the quick pick when its layer is the map page's current layer or its overlay is switched on there.
     */
    public void updateSelectedStates(Context context) {
        if (mType == TYPE_LAYER) {
            Layer current = getLayerSettings(context).getCurrentLayer();
            // Compared by identifier, so the pick follows whichever Layer object the settings now
            // hold as current; no current layer means not selected.
            mSelected = current != null && current.getLayerIdentifier().equals(mId);
        } else {
            GeoOverlay overlay = getOverlay(context);
            // An overlay missing from the configuration counts as switched off.
            mSelected = overlay != null && getOverlaySettings(context).isGeoOverlayEnabled(overlay);
        }
    }

    private static WSIMapRasterLayerOverlaySettings getLayerSettings(Context context) {
        return WSIApp.from(context).getSettingsManager()
                .getMapSettings(WSIMapRasterLayerOverlaySettings.class, WSIMapQuickPicksSettings.SETTINGS_MODE);
    }

    private static WSIMapGeoDataOverlaySettings getOverlaySettings(Context context) {
        return WSIApp.from(context).getSettingsManager()
                .getMapSettings(WSIMapGeoDataOverlaySettings.class, WSIMapQuickPicksSettings.SETTINGS_MODE);
    }

    @Override
    public int hashCode() {
        return 31 * mType + mId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // && binds tighter than ||, so this reads as the same object, or a QuickPick with the same
        // type and identifier.
        return this == obj || obj instanceof QuickPick
                && mType == ((QuickPick) obj).mType && mId.equals(((QuickPick) obj).mId);
    }

    @Override
    public String toString() {
        return (mType == TYPE_LAYER ? "layer " : "overlay ") + mId;
    }
}
