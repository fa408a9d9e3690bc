package com.weather.pangea.graphics;

/**
 * How the native particle system interpolates between per-zoom values such as the UV scaling
 * factors. {@link #value} is the code passed across JNI.
 */
public enum InterpolationKind {
    /** Linear interpolation between the values of neighbouring zoom levels. */
    LINEAR(1);

    /**
     * The code must match the engine's; the ordinal is not used.
     */
    final int value;

    InterpolationKind(int value) {
        this.value = value;
    }

    /**
     * @param value a code returned by the native engine
     * @return the kind with that code
     * @throws IllegalArgumentException if no kind has that code
     */
    public static InterpolationKind withValue(int value) {
        // An unknown code throws rather than returning null, so a mismatch with the engine shows
        // up at once.
        for (InterpolationKind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        throw new IllegalArgumentException("unknown interpolation kind " + value);
    }
}
