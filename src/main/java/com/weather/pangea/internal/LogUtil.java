/*
 * Sends warnings and errors to the Android log, formatting the message only when arguments are
 * given.
 */
package com.weather.pangea.internal;

import android.support.annotation.RestrictTo;
import android.util.Log;

import net.jcip.annotations.ThreadSafe;

/**
 * Logging for the SDK, through {@link Log}. Messages take {@link String#format} arguments.
 */
@ThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class LogUtil {

    private LogUtil() {
    }

    public static void w(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    /**
     * Chosen when the third argument is a Throwable; the message goes out unformatted, with the
     * stack trace.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is passed as-is, so a stray % cannot make String.format
        // throw.
        return args.length == 0 ? message : String.format(message, args);
    }
}
