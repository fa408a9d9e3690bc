package com.garrotor.advert.config;

import org.json.JSONObject;

/**
 * Timing of one background task of the remote config (jobs 2000 to 2007): its interval in milliseconds and, for
 * job 2000, the battery level (0 to 1) below which the location job uses its low-battery interval.
 */
public final class TaskConfig {
    private final long interval;
    private final float batteryThreshold;

    TaskConfig(JSONObject json) {
        // An absent interval is 0. An absent threshold is 0, so with no config every battery level
        // passes shouldRunJob.
        interval = json.optLong("interval", 0);
        batteryThreshold = (float) json.optDouble("batteryThreshold", 0);
    }

    public long getInterval() {
        return interval;
    }

    public float getBatteryThreshold() {
        return batteryThreshold;
    }
}
