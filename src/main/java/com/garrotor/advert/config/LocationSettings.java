/*
 * Reads the location job's timing from one JSON object of the remote config, giving every missing
 * key a default, and treats two settings as equal only when all five fields match.
 */
package com.garrotor.advert.config;

import org.json.JSONObject;

/**
 * Location job (1001) settings of the remote config: its intervals in milliseconds, normal and on low battery,
 * and the ones used while the SDK still waits for its initialisation.
 */
public final class LocationSettings {
    private final boolean autoInitAllowed;
    private final long interval;
    private final long lowBatteryInterval;
    private final long autoInitInterval;
    private final long autoInitLowBatteryInterval;

    /**
     * Defaults when a key is absent: auto-init off, 1 hour normally, 4 hours on low battery, and 6
     * and 12 hours for the auto-init pair; an empty object thus gives an interval of 3600000.
     */
    LocationSettings(JSONObject json) {
        autoInitAllowed = json.optBoolean("autoInitAllowed", false);
        interval = json.optLong("interval", 3600000L);
        lowBatteryInterval = json.optLong("lowBatteryInterval", 4 * 3600000L);
        autoInitInterval = json.optLong("autoInitInterval", 6 * 3600000L);
        autoInitLowBatteryInterval = json.optLong("autoInitLowBatteryInterval", 12 * 3600000L);
    }

    public boolean isAutoInitAllowed() {
        return autoInitAllowed;
    }

    public long getInterval() {
        return interval;
    }

    public long getLowBatteryInterval() {
        return lowBatteryInterval;
    }

    public long getAutoInitInterval() {
        return autoInitInterval;
    }

    public long getAutoInitLowBatteryInterval() {
        return autoInitLowBatteryInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocationSettings)) {
            return false;
        }
        LocationSettings other = (LocationSettings) o;
        return autoInitAllowed == other.autoInitAllowed && interval == other.interval
                && lowBatteryInterval == other.lowBatteryInterval && autoInitInterval == other.autoInitInterval
                && autoInitLowBatteryInterval == other.autoInitLowBatteryInterval;
    }

    @Override
    public int hashCode() {
        // Mixes only the two main intervals, which stays consistent with equals because equal
        // settings always share them; the defaults hash to 3600000 ^ 21600000.
        return (int) (interval ^ autoInitInterval);
    }
}
