/*
 * Throws NullPointerException, IllegalArgumentException or IllegalStateException when a check
 * fails, and returns checked references so a field can be checked and assigned in one step.
 */
package com.weather.pangea.internal;

import android.support.annotation.RestrictTo;

import javax.annotation.Nullable;

import net.jcip.annotations.ThreadSafe;

/**
 * Argument and state checks. Messages take {@code %s}-style arguments, formatted only when a check fails.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(@Nullable T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(@Nullable T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * The message is formatted only on failure, though the varargs array is still built on each
     * call.
     */
    public static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(format(message, args));
        }
    }

    public static void checkState(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new IllegalStateException(format(message, args));
        }
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is kept as-is, so literal % signs in it are not read as
        // format specifiers.
        return args.length == 0 ? message : String.format(message, args);
    }
}
