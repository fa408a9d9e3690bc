package com.belronor.android.framework.map.quickpicks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The map page's quick picks by position, kept in preferences. Until the user edits them they are
 * the quick picks the map configuration offers: its raster layers, then its geo overlays. Created by
 * the settings manager.
 */
public class WSIMapQuickPicksSettings {

    /** The map settings mode of the map page, whose layers and overlays the quick picks choose. */
    public static final int SETTINGS_MODE = 0;

    private static final String PREFERENCES_NAME = "map_quick_picks";
    private static final String KEY_QUICK_PICKS = "quick_picks";
    /**
     * Stored as items "position:type:id" joined by ";", in ascending position order; position and
     * type must be whole numbers.
     */
    private static final String ITEM_SEPARATOR = ";";
    private static final String FIELD_SEPARATOR = ":";

    private final Context mContext;
    private final SharedPreferences mPreferences;

    public WSIMapQuickPicksSettings(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return a new array of the quick picks by position; the changes a caller makes to it are kept by
     * {@link #updateQuickPicks}
     */
    public SparseArray<QuickPick> getQuickPicks() {
        final SparseArray<QuickPick> quickPicks = new SparseArray<>();
        // Null only while nothing was ever saved. Once an empty array is saved, the stored value
        // is "" and no picks are returned, not the defaults.
        final String stored = mPreferences.getString(KEY_QUICK_PICKS, null);
        final List<QuickPick> available = getAvailableQuickPicks();
        // Never saved: positions 0 to n-1 take the available picks in configuration order, all
        // layers first, then all overlays.
        if (stored == null) {
            for (int i = 0; i < available.size(); i++) {
                quickPicks.put(i, available.get(i));
            }
            return quickPicks;
        }
        for (String item : stored.split(ITEM_SEPARATOR)) {
            // With the limit of 3, the id keeps any ':' it contains. An item with fewer than three
            // fields is skipped.
            final String[] fields = item.split(FIELD_SEPARATOR, 3);
            if (fields.length == 3) {
                // A position or type that is not a whole number makes parseInt throw
                // NumberFormatException.
                final QuickPick quickPick = new QuickPick(Integer.parseInt(fields[1]), fields[2]);
                // a quick pick of a layer or overlay the configuration no longer has is dropped
                if (available.contains(quickPick)) {
                    quickPicks.put(Integer.parseInt(fields[0]), quickPick);
                }
            }
        }
        return quickPicks;
    }

    /**
     * Keeps the quick picks by position.
     */
    public void updateQuickPicks(SparseArray<QuickPick> quickPicks) {
        final StringBuilder stored = new StringBuilder();
        for (int i = 0; i < quickPicks.size(); i++) {
            final QuickPick quickPick = quickPicks.valueAt(i);
            if (stored.length() > 0) {
                stored.append(ITEM_SEPARATOR);
            }
            // SparseArray keys come out in ascending order, so the stored items are sorted by
            // position.
            stored.append(quickPicks.keyAt(i)).append(FIELD_SEPARATOR).append(quickPick.getType())
                    .append(FIELD_SEPARATOR).append(quickPick.getId());
        }
        // Replaces the whole stored list. apply() writes to disk in the background, but a
        // following getQuickPicks already reads the new value.
        mPreferences.edit().putString(KEY_QUICK_PICKS, stored.toString()).apply();
    }

    /**
     * @return the quick picks the map configuration offers: one for each raster layer, then one for each geo overlay
     */
    public List<QuickPick> getAvailableQuickPicks() {
        // Built from the current map settings on every call, so layers and overlays removed from
        // the configuration drop out of the stored picks on the next read.
        final List<QuickPick> available = new ArrayList<>();
        for (Layer layer : WSIApp.from(mContext).getSettingsManager()
                .getMapSettings(WSIMapRasterLayerOverlaySettings.class, SETTINGS_MODE).getLayers()) {
            available.add(new QuickPick(QuickPick.TYPE_LAYER, layer.getLayerIdentifier()));
        }
        for (GeoOverlay overlay : WSIApp.from(mContext).getSettingsManager()
                .getMapSettings(WSIMapGeoDataOverlaySettings.class, SETTINGS_MODE)
                .getGeoOverlays().getAvailableGeoOverlays()) {
            available.add(new QuickPick(QuickPick.TYPE_OVERLAY, overlay.getOverlayIdentifier()));
        }
        return available;
    }
}
