package com.belronor.wxlib.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps a place to its time zone: the zone of the nearest principal place of a time zone, from the
 * list of zones and their places shipped beside this class ({@code zones.tab}).
 */
public final class TimeZoneMapper {

    private static final String ZONES_FILE = "zones.tab";

    /**
     * Read once on first use and kept for the life of the process.
     */
    private static List<Zone> sZones;

    private TimeZoneMapper() {
    }

    /**
     * @return the id of the time zone whose principal place is nearest to the point
     */
    public static String latLngToTimezoneID(final double latitude, final double longitude) {
        String nearestId = null;
        // Starting at the largest double lets the first zone always win; with no zones the result
        // is null.
        double nearestDistance = Double.MAX_VALUE;
        for (final Zone zone : getZones()) {
            // The point is turned into radians because the zones keep their coordinates in
            // radians.
            final double distance = zone.angleTo(Math.toRadians(latitude), Math.toRadians(longitude));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestId = zone.mId;
            }
        }
        return nearestId;
    }

    /**
     * Synchronized so two threads never read the file at once and every caller sees the finished
     * list.
     */
    private static synchronized List<Zone> getZones() {
        if (sZones == null) {
            final List<Zone> zones = new ArrayList<>();
            // The file is looked up beside this class. A missing file gives a null stream, whose
            // reader throws NullPointerException, ending as the IllegalStateException below.
            try (InputStream in = TimeZoneMapper.class.getResourceAsStream(ZONES_FILE);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines starting with "#" are skipped. Every other line needs the coordinates
                    // in its first tab-separated column and the zone id in its second.
                    if (!line.startsWith("#")) {
                        final String[] columns = line.split("\t");
                        zones.add(new Zone(columns[1], columns[0]));
                    }
                }
            } catch (IOException | RuntimeException e) {
                // Any failure, a short line included, surfaces here. sZones stays null, so the
                // next call reads the file again.
                throw new IllegalStateException("time zones file unreadable", e);
            }
            sZones = zones;
        }
        return sZones;
    }

    /**
     * A time zone and its principal place.
     */
    private static final class Zone {
        private final String mId;
        private final double mLatitude;
        private final double mLongitude;

        /**
         * @param coordinates ISO 6709: ±DDMM±DDDMM or ±DDMMSS±DDDMMSS
         */
        Zone(final String id, final String coordinates) {
            mId = id;
            // The longitude begins at the last sign: "+4043-07400" splits at index 5 into "+4043"
            // and "-07400".
            final int split = Math.max(coordinates.lastIndexOf('+'), coordinates.lastIndexOf('-'));
            mLatitude = Math.toRadians(degrees(coordinates.substring(0, split), 2));
            mLongitude = Math.toRadians(degrees(coordinates.substring(split), 3));
        }

        private static double degrees(final String value, final int degreeDigits) {
            final String digits = value.substring(1);
            // Degrees plus minutes over 60: "+4043" with two degree digits gives 40 + 43/60 =
            // 40.7167, and "-07400" gives -74.0.
            double degrees = Integer.parseInt(digits.substring(0, degreeDigits))
                    + Integer.parseInt(digits.substring(degreeDigits, degreeDigits + 2)) / 60.0;
            // Seconds are present only in the longer form: "+404251" adds 51/3600.
            if (digits.length() > degreeDigits + 2) {
                degrees += Integer.parseInt(digits.substring(degreeDigits + 2)) / 3600.0;
            }
            return value.charAt(0) == '-' ? -degrees : degrees;
        }

        /**
         * @return the angle between this zone's place and the point, on the sphere
         */
        double angleTo(final double latitude, final double longitude) {
            // The spherical law of cosines: the cosine of the angle between the two places, with
            // all values in radians.
            final double cos = Math.sin(mLatitude) * Math.sin(latitude)
                    + Math.cos(mLatitude) * Math.cos(latitude) * Math.cos(longitude - mLongitude);
            // Rounding can push the cosine slightly past ±1, where acos gives NaN. NaN never
            // compares smaller, so such a zone could never be chosen.
            return Math.acos(Math.max(-1, Math.min(1, cos)));
        }
    }
}
