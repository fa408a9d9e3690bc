package com.garrotor.advert;

import android.support.annotation.IntRange;
import android.util.Log;

/**
 * {@link VerveLog} is a general-purpose class that controls all the
 * log messages coming from SDK. Logging mechanism might be configured using
 * {@link #setLogLevel(int)} method. By default this value is {@link Log#ERROR}.
 */
public class VerveLog {
    /** This is a tag that is used for logging */
    private static final String KLogTag = "VerveAdSdk";

    /** Log level for logging. It can be one of {@link android.util.Log#VERBOSE},
     * {@link android.util.Log#DEBUG}, {@link android.util.Log#INFO}, {@link android.util.Log#WARN},
     * {@link android.util.Log#ERROR}. */
    private static int logLevel = Log.ERROR;

    /**
     * Sets the level of logs coming from the SDK. All the log levels starting from this
     * level and onwards will be printed. By default, it
     * is set to {@link VerveLog#error(String) ERROR} level.
     *
     * @param level	Log level. Has to be one of {@link android.util.Log#VERBOSE}, {@link android.util.Log#DEBUG},
     *               {@link android.util.Log#INFO}, {@link android.util.Log#WARN}, {@link android.util.Log#ERROR}.
     */
    static void setLogLevel(@IntRange(from = Log.VERBOSE, to = Log.ERROR) final int level) {
        // Outside debug builds a VERBOSE or DEBUG level is raised to INFO; with isDebugBuild
        // always false, the lowest level is INFO.
        logLevel = isDebugBuild() || level > Log.DEBUG ? level : Log.INFO;
    }

    /**
     * Writes message to log with specific level.
     *
     * @param level		Level at which this message will be logged
     * @param message	Message to be saved to log
     */
    private static void log(int level, String message) {
        if (!isLoggable(level))
            return;

        switch(level) {
            case Log.VERBOSE:
                Log.v(KLogTag, message);
                break;

            case Log.DEBUG:
                Log.d(KLogTag, message);
                break;

            case Log.INFO:
                Log.i(KLogTag, message);
                break;

            case Log.WARN:
                Log.w(KLogTag, message);
                break;

            case Log.ERROR:
                Log.e(KLogTag, message);
                break;

            // Unknown levels still log as errors once they pass the level check.
            default:
                Log.e(KLogTag, message);
                break;
        }
    }

    /**
     * Whether this log should be printed given current log level.
     */
    private static boolean isLoggable(int level) {
        // Levels rise from VERBOSE to ERROR, so a larger value means more severe.
        return level >= logLevel;
    }

    static void verbose(String message) {
        log(Log.VERBOSE, message);
    }

    /**
     * Writes message to log with "INFO" level.
     *
     * @param message	Message to be saved to log
     */
    public static void info(String message) {
        log(Log.INFO, message);
    }

    /**
     * Writes message to log with "WARN" level.
     *
     * @param message	Message to be saved to log
     */
    public static void warn(String message) {
        log(Log.WARN, message);
    }

    /**
     * Writes message to log with "ERROR" level.
     *
     * @param message	Message to be saved to log
     */
    public static void error(String message) {
        log(Log.ERROR, message);
    }

    static int getLogLevel() { return logLevel; }

    public static boolean isDebugBuild() {
        return false;
    }

    public static void noOp(String s) {

    }
}
