package com.belronor.wxlib.map.settings.geodata;

import android.content.Context;
import android.content.SharedPreferences;

import com.belronor.wxlib.map.settings.MapConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The geo overlays of one kind of map screen (its settings mode): the configured overlays and
 * which of them are switched on, kept in preferences (first those on by default). The map follows
 * the changes through an {@link OnChangeListener}; created by the settings manager. Used from the
 * main thread.
 */
public class WSIMapGeoDataOverlaySettings {

    private static final String PREFERENCES_NAME = "map_settings";
    /**
     * The settings mode is appended, so each kind of map screen keeps its own set, e.g.
     * "enabled_geo_overlays_2".
     */
    private static final String KEY_ENABLED_OVERLAYS = "enabled_geo_overlays_";

    /**
     * Hears an overlay being switched on or off.
     */
    public interface OnChangeListener {
        void onGeoOverlayEnabledChanged(GeoOverlay overlay, boolean enabled);
    }

    private final SharedPreferences mPreferences;
    private final String mEnabledOverlaysKey;
    private final GeoOverlays mGeoOverlays;
    private final Set<String> mEnabledOverlayIds;
    /**
     * Copy-on-write lets a listener unregister itself, or another one, while the listeners are
     * being told of a change.
     */
    private final List<OnChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public WSIMapGeoDataOverlaySettings(final Context context, final int settingsMode) {
        final List<GeoOverlay> overlays = new ArrayList<>();
        final Set<String> onByDefault = new HashSet<>();
        for (final MapConfiguration.Element element : MapConfiguration.get(context).getElements("overlay")) {
            final GeoOverlay overlay = new GeoOverlay(element);
            overlays.add(overlay);
            if (overlay.isOnByDefault()) {
                onByDefault.add(overlay.getOverlayIdentifier());
            }
        }
        mGeoOverlays = new GeoOverlays(overlays);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mEnabledOverlaysKey = KEY_ENABLED_OVERLAYS + settingsMode;
        // The stored set is copied because a set returned by getStringSet must not be changed. The
        // defaults apply only while nothing is stored, so a stored empty set stays empty.
        mEnabledOverlayIds = new HashSet<>(mPreferences.getStringSet(mEnabledOverlaysKey, onByDefault));
    }

    public GeoOverlays getGeoOverlays() {
        return mGeoOverlays;
    }

    public boolean isGeoOverlayEnabled(final GeoOverlay overlay) {
        return mEnabledOverlayIds.contains(overlay.getOverlayIdentifier());
    }

    /**
     * Switches the overlay on or off and keeps that for the next start.
     *
     * @param excludedListener a listener not to tell (the caller's own), or null
     */
    public void setGeoOverlayEnabled(final GeoOverlay overlay, final boolean enabled,
                                     final OnChangeListener excludedListener) {
        // Set.add and Set.remove report whether the set changed, so switching an overlay to the
        // state it already has neither saves nor notifies.
        final boolean changed = enabled
                ? mEnabledOverlayIds.add(overlay.getOverlayIdentifier())
                : mEnabledOverlayIds.remove(overlay.getOverlayIdentifier());
        if (!changed) {
            return;
        }
        // A fresh copy is stored so the preferences never hold the live set; apply writes in the
        // background.
        mPreferences.edit().putStringSet(mEnabledOverlaysKey, new HashSet<>(mEnabledOverlayIds)).apply();
        for (final OnChangeListener listener : mListeners) {
            // Compared by identity: only that exact listener instance is skipped, and null skips
            // none.
            if (listener != excludedListener) {
                listener.onGeoOverlayEnabledChanged(overlay, enabled);
            }
        }
    }

    public void registerOnChangeListener(final OnChangeListener listener) {
        mListeners.add(listener);
    }

    public void unregisterOnChangeListener(final OnChangeListener listener) {
        mListeners.remove(listener);
    }
}
