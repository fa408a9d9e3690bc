package com.belronor.mapsdk.util;

/**
 * Null-safe helpers for writing equals and hashCode.
 */
public final class ObjUtils {

    private ObjUtils() {
    }

    /**
     * @return the object's hash code, 0 for null
     */
    public static int hashCode(final Object object) {
        // Null hashes to 0, so null fields still give a stable hash.
        return object == null ? 0 : object.hashCode();
    }

    /**
     * @return true when both are null or the first equals the second
     */
    public static boolean equals(final Object first, final Object second) {
        // Null equals only null; otherwise the first object's equals decides.
        return first == null ? second == null : first.equals(second);
    }
}
