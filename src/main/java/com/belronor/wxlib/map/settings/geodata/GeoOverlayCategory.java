/*
 * Wraps an overlay definition with localized display names and a default-on flag. Id and geo
 * feature id lookups are delegated to the definition, and the shown name is resolved through
 * LocaleUtils from the names map together with the overlay id. The shared NONE instance is filled
 * in by a static block that sets its definition id to "None" and stores "None" under a null locale
 * key. Equality and hashing cover the names map, the flag and the definition.
 */
package com.belronor.wxlib.map.settings.geodata;

import android.content.Context;

import com.belronor.localization.LocaleUtils;
import com.belronor.mapsdk.util.ObjUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bean Class containing the configuration for a Overlay
 * that can be shown inside RADAR category
 *
 */

public class GeoOverlayCategory {
    /**
     * NONE is a single shared, mutable instance; the static block reaches into it through the
     * getters, which return the live objects.
     */
    public static final GeoOverlayCategory NONE =
            new GeoOverlayCategory(new OverlayDefinition());
    static {
        NONE.getOverlayDefinition().setId("None");
        // The names map is a LinkedHashMap, which accepts a null key, so this entry really is
        // stored under null.
        NONE.getLocalizedNames().put(null, "None");
    }

    private boolean mOnByDefault;
    private final Map<String, String> mLocalizedNames = new LinkedHashMap<String, String>(2);
    private OverlayDefinition mOverlayDefinition;

    public GeoOverlayCategory() {
    }

    public GeoOverlayCategory(final OverlayDefinition overlayDefinition) {
        mOverlayDefinition = overlayDefinition;
    }

    public String getName(final Context context) {
        // With no overlay definition set, the identifier handed to LocaleUtils is null.
        return LocaleUtils.getName(context, mLocalizedNames, getOverlayIdentifier());
    }

    /**
     * Get mLocalizedNames.
     *
     * @return mLocalizedNames as Map<String, String>
     */
    public Map<String, String> getLocalizedNames() {
        // Returns the field itself, so edits by callers change this object's names and therefore
        // its hash and equality.
        return mLocalizedNames;
    }

    public String getOverlayIdentifier() {
        if (mOverlayDefinition != null) {
            return mOverlayDefinition.getId();
        }
        return null;
    }

    public String getGeoFeatureId() {
        if (null != mOverlayDefinition) {
            return mOverlayDefinition.getGeoFeatureId();
        }
        return null;
    }

    /**
     * Get mOnByDefault.
     *
     * @return mOnByDefault as boolean
     */
    public boolean isOnByDefault() {
        return mOnByDefault;
    }

    /**
     * Set mOnByDefault.
     *
     * @param onByDefault the value to set.
     */
    public void setOnByDefault(final boolean onByDefault) {
        mOnByDefault = onByDefault;
    }

    /**
     * Get mOverlayDefinition.
     *
     * @return mOverlayDefinition as OverlayDefinition
     */
    public OverlayDefinition getOverlayDefinition() {
        return mOverlayDefinition;
    }

    /**
     * Set mOverlayDefinition.
     *
     * @param overlayDefinition the value to set.
     */
    public void setOverlayDefinition(final OverlayDefinition overlayDefinition) {
        mOverlayDefinition = overlayDefinition;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mLocalizedNames.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (mOnByDefault ? 1231 : 1237);
        result = prime * result
                + ((mOverlayDefinition == null) ? 0 : mOverlayDefinition.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // type check and cast
        final GeoOverlayCategory other = (GeoOverlayCategory) obj;
        if (!ObjUtils.equals(mLocalizedNames, other.mLocalizedNames)) {
            return false;
        }
        if (mOnByDefault != other.mOnByDefault) {
            return false;
        }
        return ObjUtils.equals(mOverlayDefinition, other.mOverlayDefinition);
    }

    @Override
    public String toString() {
        // No Context is available here, so getName receives null.
        return getName(null);
    }
}
