package com.belronor.wxlib.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.format.DateFormat;

/**
 * Helpers for showing dates and times the user's way.
 */
public final class DateTimeHelper {

    private DateTimeHelper() {
    }

    /**
     * @return the 24-hour pattern when the user's clock shows 24 hours, else the 12-hour pattern
     */
    public static String chooseFormat(@StringRes final int format12h, @StringRes final int format24h,
                                      final Context context) {
        // is24HourFormat follows the user's 12/24-hour clock setting, so the chosen string
        // resource changes when the user switches it.
        return context.getString(DateFormat.is24HourFormat(context) ? format24h : format12h);
    }
}
