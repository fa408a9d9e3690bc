package com.belronor.android.framework.log;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.belronor.android.framework.app.settings.AppConfigInfo;

/**
 * The app's logger. One instance per level ({@link #d}, {@link #i}, {@link #e}); a message is made of the
 * given parts joined together, the tag is the simple class name of the object that logs.
 * Debug messages are written only when {@link AppConfigInfo#DEBUG} is set.
 */
public final class ALog {

    /**
     * Shared loggers under the default tag WSI; messages from d appear only when
     * AppConfigInfo.DEBUG is set.
     */
    public static final ALog d = new ALog(Log.DEBUG, "WSI");
    public static final ALog i = new ALog(Log.INFO, "WSI");
    public static final ALog e = new ALog(Log.ERROR, "WSI");

    private final int mPriority;
    private final String mDefaultTag;

    ALog(int priority, String defaultTag) {
        mPriority = priority;
        mDefaultTag = defaultTag;
    }

    /**
     * Logs the parts under the tag of the given object (its class name, or the string itself).
     */
    public void tagMsg(Object tag, Object... parts) {
        if (isLoggable()) {
            Log.println(mPriority, tagOf(tag), join(parts));
        }
    }

    /**
     * Logs the parts under the default tag.
     */
    public void msg(Object... parts) {
        if (isLoggable()) {
            Log.println(mPriority, mDefaultTag, join(parts));
        }
    }

    /**
     * Logs the parts followed by the memory use of the process and, when a context is given, the
     * memory still available on the device.
     */
    public void memory(Object tag, Context context, Object... parts) {
        if (!isLoggable()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        StringBuilder message = new StringBuilder(join(parts));
        // Integer division by 1024 gives whole kilobytes, rounded down: a 268,435,456 byte maximum
        // prints as max=262144K.
        message.append(" [heap used=").append((runtime.totalMemory() - runtime.freeMemory()) / 1024)
                .append("K max=").append(runtime.maxMemory() / 1024).append('K');
        ActivityManager activityManager = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no context, or no activity manager, the available memory is left out and only the
        // heap figures are logged.
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            message.append(" avail=").append(memoryInfo.availMem / 1024).append('K');
        }
        message.append(']');
        Log.println(mPriority, tagOf(tag), message.toString());
    }

    private boolean isLoggable() {
        return mPriority > Log.DEBUG || AppConfigInfo.DEBUG;
    }

    private String tagOf(Object tag) {
        if (tag == null) {
            return mDefaultTag;
        }
        if (tag instanceof CharSequence) {
            return tag.toString();
        }
        Class<?> tagClass = tag instanceof Class ? (Class<?>) tag : tag.getClass();
        String name = tagClass.getSimpleName();
        // Anonymous classes have an empty simple name, so the full binary name, such as Outer$1,
        // is used instead.
        return name.isEmpty() ? tagClass.getName() : name;
    }

    private static String join(Object... parts) {
        StringBuilder message = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                // A null part appends as null; a null array gives an empty message.
                message.append(part);
            }
        }
        return message.toString();
    }
}
