package com.weather.pangea.graphics;

import android.support.annotation.VisibleForTesting;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ShortBuffer;

import net.jcip.annotations.Immutable;

/**
 * Provide static access to native half float conversion methods.
 */
@Immutable
public final class HalfFloat {
    private HalfFloat() {}

    /**
     * Converts the given float <code>input</code> value to a short representing
     * the nearest half float.
     *
     * @param input The floating point value to convert to a half float stored in a short.
     * @return The float value converted to a IEEE-754 half float FP16 format stored in a short.
     */
    public static native short toHalfFloat(float input);

    @VisibleForTesting
    static native void nativeToHalfFloat(float val, ShortBuffer destination, int position);

    public static void toHalfFloat(float val, ShortBuffer destination) {
        // With no room left, this fails before the native call.
        if (!destination.hasRemaining()) {
            throw new BufferOverflowException();
        }
        // The native conversion needs a direct buffer, and a heap buffer is rejected before any
        // write.
        if (!destination.isDirect()) {
            throw new IllegalArgumentException("destination is not a direct buffer");
        }
        final int position = destination.position();
        // The native side writes at an explicit index, so the Java position must be advanced by
        // hand afterwards, one short per value.
        nativeToHalfFloat(val, destination, position);
        ((Buffer) destination).position(position + 1);
    }
}
