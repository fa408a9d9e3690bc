package com.belronor.wxlib.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeZoneMapperTest {

    /**
     * A place gets the zone of the nearest principal place, on both sides of the 180th meridian
     * and of the equator.
     */
    @Test
    public void placesGetTheZoneOfTheNearestPrincipalPlace() {
        assertEquals("America/Denver", TimeZoneMapper.latLngToTimezoneID(39.5, -105.2));
        assertEquals("Europe/Berlin", TimeZoneMapper.latLngToTimezoneID(52.4, 13.1));
        assertEquals("Australia/Sydney", TimeZoneMapper.latLngToTimezoneID(-33.7, 151.0));
        // A longitude of -179.8 lies 0.2° from the 180th meridian; it must still map to a place
        // just across it.
        assertEquals("Pacific/Fiji", TimeZoneMapper.latLngToTimezoneID(-18.0, -179.8));
    }
}
