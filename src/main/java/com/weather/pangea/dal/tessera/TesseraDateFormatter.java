package com.weather.pangea.dal.tessera;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.jcip.annotations.ThreadSafe;

/**
 * Reads and writes the times of the Tessera service: UTC, fixed width ({@code 20170314T153000Z}),
 * so that their text sorts in time order.
 */
@ThreadSafe
final class TesseraDateFormatter {
    private static final String PATTERN = "yyyyMMdd'T'HHmmss'Z'";

    private TesseraDateFormatter() {
    }

    static long parse(String text) throws ParseException {
        return createFormat().parse(text).getTime();
    }

    static String format(long timeMillis) {
        return createFormat().format(new Date(timeMillis));
    }

    /**
     * A new format each time, as {@link SimpleDateFormat} is not thread safe.
     */
    private static DateFormat createFormat() {
        // The US locale keeps digits and fields the same whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        // UTC, so the literal Z holds and times are not shifted by the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict, so out-of-range fields such as month 13 throw instead of rolling over into the
        // next year.
        format.setLenient(false);
        return format;
    }
}
