package com.belronor.mapsdk.map;

import java.util.Locale;

/**
 * The kind of data a geo overlay shows, named by the overlay's configured data type.
 */
public enum GeoDataType {
    LIGHTNING,
    UNKNOWN;

    /**
     * @return the type named by the data type (in any case), UNKNOWN for any other or none
     */
    public static GeoDataType fromDataType(final String dataType) {
        for (final GeoDataType type : values()) {
            // Upper-casing uses Locale.US so the result does not depend on the device language.
            // "lightning" gives LIGHTNING, and null matches nothing.
            if (type.name().equals(dataType == null ? null : dataType.toUpperCase(Locale.US))) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
