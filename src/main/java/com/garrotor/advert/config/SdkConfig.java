package com.garrotor.advert.config;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * The remote SDK config that job 1000 fetches from the ad server: the intervals and switches
 * of the background jobs, the location and session settings and the log level. The wire form is a JSON object,
 * every part optional:
 * <pre>
 * {"request": {"interval": ms},
 *  "jobs": {"2000": {"enabled": bool, "interval": ms, "batteryThreshold": 0..1}, ... "2007": {...}},
 *  "location": {"autoInitAllowed": bool, "interval": ms, "lowBatteryInterval": ms,
 *               "autoInitInterval": ms, "autoInitLowBatteryInterval": ms},
 *  "schedule": {"retryInterval": ms, "autoUpdateInterval": ms, "autoUpdateEnabled": bool},
 *  "log": {"level": android.util.Log level}, "heading": {"intervalMillis": ms, "fields": ["azimuth", ...]},
 *  "general": {"ping": bool, "mode": int},
 *  "locationConfig": {"enabled": bool, "sessionDelay": ms, "refreshDelay": ms,
 *                     "refresh": {"enabled": bool, "interval": ms}},
 *  "config12" ... "config15": number, "config17": number (1: the SDK is switched on by the server)}
 * </pre>
 * A config never fetched is the empty object: every job off but the auto-update, the SDK switched off.
 */
public final class SdkConfig {
    /**
     * The text as received, kept so toJson gives back exactly what was parsed rather than a
     * re-serialised form.
     */
    private final String source;
    private final Interval requestConfig;
    /**
     * One slot per job from 2000 to 2007: index i holds job 2000 + i.
     */
    private final TaskConfig[] jobConfigs = new TaskConfig[8];
    private final LocationSettings locationSettings;
    private final ScheduleSettings scheduleSettings;
    private final LogSettings logSettings;
    private final Value config12;
    private final Value config13;
    private final Value config14;
    private final Value config15;
    private final Value config17;
    private final HeadingConfig headingConfig;
    private final GeneralConfig generalConfig;
    private final LocationConfig locationConfig;

    /**
     * Every missing part reads as an empty object, so each settings class gets its defaults and
     * never sees null.
     */
    private SdkConfig(JSONObject json) {
        source = json.toString();
        requestConfig = new Interval(part(json, "request"));
        JSONObject jobs = part(json, "jobs");
        // The switches are read here because they live under "jobs", while the rest of
        // ScheduleSettings lives under "schedule".
        boolean[] enabled = new boolean[jobConfigs.length];
        for (int i = 0; i < jobConfigs.length; i++) {
            JSONObject job = part(jobs, String.valueOf(2000 + i));
            jobConfigs[i] = new TaskConfig(job);
            // A job that "jobs" does not name is off.
            enabled[i] = job.optBoolean("enabled", false);
        }
        locationSettings = new LocationSettings(part(json, "location"));
        scheduleSettings = new ScheduleSettings(part(json, "schedule"), enabled);
        logSettings = new LogSettings(part(json, "log"));
        // Absent numbers read as 0, so an empty config has config17 other than 1 and the SDK
        // counts as switched off.
        config12 = new Value(json.optLong("config12", 0));
        config13 = new Value(json.optLong("config13", 0));
        config14 = new Value(json.optLong("config14", 0));
        config15 = new Value(json.optLong("config15", 0));
        config17 = new Value(json.optLong("config17", 0));
        headingConfig = new HeadingConfig(part(json, "heading"));
        generalConfig = new GeneralConfig(part(json, "general"));
        locationConfig = new LocationConfig(part(json, "locationConfig"));
    }

    /**
     * Parses the config from its JSON text.
     *
     * @throws JSONException if the text is not a JSON object
     */
    @NonNull
    public static SdkConfig parse(@NonNull String json) throws JSONException {
        return new SdkConfig(new JSONObject(json));
    }

    /**
     * The config of an SDK that never fetched one.
     */
    @NonNull
    public static SdkConfig empty() {
        return new SdkConfig(new JSONObject());
    }

    /**
     * The JSON text this config was parsed from, as it is stored.
     */
    @NonNull
    public String toJson() {
        return source;
    }

    /**
     * optJSONObject gives null both for an absent key and for a value that is not an object, so
     * either one becomes an empty part.
     */
    private static JSONObject part(JSONObject json, String name) {
        JSONObject part = json.optJSONObject(name);
        return part != null ? part : new JSONObject();
    }

    public Interval getRequestConfig() {
        return requestConfig;
    }

    public TaskConfig getJob2000Config() {
        return jobConfigs[0];
    }

    public TaskConfig getJob2001Config() {
        return jobConfigs[1];
    }

    public TaskConfig getJob2002Config() {
        return jobConfigs[2];
    }

    public TaskConfig getJob2003Config() {
        return jobConfigs[3];
    }

    public TaskConfig getJob2004Config() {
        return jobConfigs[4];
    }

    public TaskConfig getJob2005Config() {
        return jobConfigs[5];
    }

    public TaskConfig getJob2006Config() {
        return jobConfigs[6];
    }

    public TaskConfig getJob2007Config() {
        return jobConfigs[7];
    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    public ScheduleSettings getScheduleSettings() {
        return scheduleSettings;
    }

    public LogSettings getLogSettings() {
        return logSettings;
    }

    public Value getConfig12() {
        return config12;
    }

    public Value getConfig13() {
        return config13;
    }

    public Value getConfig14() {
        return config14;
    }

    public Value getConfig15() {
        return config15;
    }

    public Value getConfig17() {
        return config17;
    }

    public HeadingConfig getHeadingConfig() {
        return headingConfig;
    }

    public GeneralConfig getGeneralConfig() {
        return generalConfig;
    }

    public LocationConfig getLocationConfig() {
        return locationConfig;
    }

    /** Interval of the config job (1000), in milliseconds. */
    public static final class Interval {
        private final long interval;

        Interval(JSONObject json) {
            // Default one day: 86400000 ms = 24 h.
            interval = json.optLong("interval", 86400000L);
        }

        public long getInterval() {
            return interval;
        }
    }

    /** A single number of the config. */
    public static final class Value {
        private final long value;

        Value(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }

        /**
         * Two values are equal when their numbers are equal.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Value && ((Value) o).value == value;
        }

        @Override
        public int hashCode() {
            // Keeps the low 32 bits of the number, so equal values always hash alike.
            return (int) value;
        }
    }

    /** Whether one background task is switched on. */
    public static final class JobSwitch {
        private final boolean enabled;

        JobSwitch(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /** The task switches, the retry interval after a failed config fetch and the config auto-update (2008). */
    public static final class ScheduleSettings {
        public final JobSwitch job2000;
        public final JobSwitch job2001;
        public final JobSwitch job2002;
        public final JobSwitch job2003;
        public final JobSwitch job2004;
        public final JobSwitch job2005;
        public final JobSwitch job2006;
        public final JobSwitch job2007;
        /**
         * The array the SdkConfig constructor filled; equals compares it element by element.
         */
        private final boolean[] enabled;
        private final long retryInterval;
        private final long autoUpdateInterval;
        private final boolean autoUpdateEnabled;

        ScheduleSettings(JSONObject json, boolean[] enabled) {
            this.enabled = enabled;
            job2000 = new JobSwitch(enabled[0]);
            job2001 = new JobSwitch(enabled[1]);
            job2002 = new JobSwitch(enabled[2]);
            job2003 = new JobSwitch(enabled[3]);
            job2004 = new JobSwitch(enabled[4]);
            job2005 = new JobSwitch(enabled[5]);
            job2006 = new JobSwitch(enabled[6]);
            job2007 = new JobSwitch(enabled[7]);
            // Defaults: a 900000 ms (15 min) retry and a 43200000 ms (12 h) auto-update, which is
            // on when absent. This is why the empty config keeps only the auto-update running.
            retryInterval = json.optLong("retryInterval", 900000L);
            autoUpdateInterval = json.optLong("autoUpdateInterval", 43200000L);
            autoUpdateEnabled = json.optBoolean("autoUpdateEnabled", true);
        }

        public long getRetryInterval() {
            return retryInterval;
        }

        public long getAutoUpdateInterval() {
            return autoUpdateInterval;
        }

        public boolean isAutoUpdateEnabled() {
            return autoUpdateEnabled;
        }

        @Override
        public boolean equals(Object o) {
            // The JobSwitch fields are all built from enabled, so comparing that array covers
            // them.
            if (!(o instanceof ScheduleSettings)) {
                return false;
            }
            ScheduleSettings other = (ScheduleSettings) o;
            return Arrays.equals(enabled, other.enabled) && retryInterval == other.retryInterval
                    && autoUpdateInterval == other.autoUpdateInterval && autoUpdateEnabled == other.autoUpdateEnabled;
        }

        @Override
        public int hashCode() {
            // Uses only autoUpdateInterval, which equal settings always share, so it stays
            // consistent with equals.
            return (int) autoUpdateInterval;
        }
    }

    /** The SDK's log level as the server asks it (an {@link android.util.Log} level, 0 for none). */
    public static final class LogSettings {
        private final int level;

        LogSettings(JSONObject json) {
            level = json.optInt("level", 0);
        }

        public int getLevel() {
            return level;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LogSettings && ((LogSettings) o).level == level;
        }

        @Override
        public int hashCode() {
            return level;
        }
    }

    /** The heading task's (2003) sampling window and the readings it reports. */
    public static final class HeadingConfig {
        private final long intervalMillis;
        private final JSONArray fields;

        HeadingConfig(JSONObject json) {
            // Default window of 1000 ms.
            intervalMillis = json.optLong("intervalMillis", 1000);
            JSONArray list = json.optJSONArray("fields");
            // An absent "fields" value, or one that is not an array, becomes an empty list, which
            // reports every reading.
            fields = list != null ? list : new JSONArray();
        }

        public long getIntervalMillis() {
            return intervalMillis;
        }

        /**
         * Whether a reading is reported; with no list every reading is.
         */
        public boolean isFieldEnabled(String field) {
            if (fields.length() == 0) {
                return true;
            }
            for (int i = 0; i < fields.length(); i++) {
                // An exact, case-sensitive match.
                if (field.equals(fields.optString(i))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Whether the location job also runs before initialisation, and the SDK's mode (4: notify of updates). */
    public static final class GeneralConfig {
        private final boolean pingEnabled;
        private final int mode;

        GeneralConfig(JSONObject json) {
            // Defaults: ping off and mode 0.
            pingEnabled = json.optBoolean("ping", false);
            mode = json.optInt("mode", 0);
        }

        public boolean isPingEnabled() {
            return pingEnabled;
        }

        public int getMode() {
            return mode;
        }
    }
}
