package com.garrotor.advert.config;

import org.json.JSONObject;

/**
 * Location and session part of the remote config: whether the location features are on, the delays of the
 * session job (2008) and of its refresh after a resume, and the settings of the location refresher.
 */
public final class LocationConfig {
    public final RefresherSettings refresherSettings;
    private final boolean enabled;
    private final long sessionDelay;
    private final long refreshDelay;

    public LocationConfig(JSONObject json) {
        enabled = json.optBoolean("enabled", false);
        // Defaults are a session delay of 1,800,000 ms (30 minutes) and a refresh delay of 60,000
        // ms (one minute). The features stay off unless the config says enabled.
        sessionDelay = json.optLong("sessionDelay", 1800000L);
        refreshDelay = json.optLong("refreshDelay", 60000L);
        JSONObject refresh = json.optJSONObject("refresh");
        // A missing "refresh" object gives the refresher its defaults instead of null.
        refresherSettings = new RefresherSettings(refresh != null ? refresh : new JSONObject());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getSessionDelay() {
        return sessionDelay;
    }

    public long getRefreshDelay() {
        return refreshDelay;
    }

    /**
     * Whether the location is refreshed while the app runs, and how often (milliseconds).
     */
    public static final class RefresherSettings {
        private final boolean refreshEnabled;
        private final long interval;

        RefresherSettings(JSONObject json) {
            refreshEnabled = json.optBoolean("enabled", false);
            // The default interval is 900,000 ms, which is 15 minutes.
            interval = json.optLong("interval", 900000L);
        }

        public boolean isRefreshEnabled() {
            return refreshEnabled;
        }

        public long getInterval() {
            return interval;
        }
    }
}
