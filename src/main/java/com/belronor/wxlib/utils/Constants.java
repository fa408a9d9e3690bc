package com.belronor.wxlib.utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Constants shared by the weather library and the apps built on it; apps extend it with their own.
 */
public class Constants {

    /** The time zone of the times the weather services send and expect. */
    public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** The locale the weather services' numbers and dates are written in. */
    public static final Locale SERVICE_LOCALE = Locale.US;

    /**
     * Protected so apps can extend the class, while code outside the package cannot create a plain
     * instance.
     */
    protected Constants() {
    }
}
