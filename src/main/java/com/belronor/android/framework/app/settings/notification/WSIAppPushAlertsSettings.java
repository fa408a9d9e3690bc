package com.belronor.android.framework.app.settings.notification;

import android.content.SharedPreferences;

import com.belronor.android.framework.app.notification.PushNotificationType;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Which push alert types the app supports and which of them the user has enabled.
 * The supported types are fixed by the settings file ({@code push_alerts_supported}, a comma separated
 * list of {@link PushNotificationType} names). A supported type is enabled when the preference
 * {@code push_alerts_enabled_<TYPE>} says so, by default when it is listed in {@code push_alerts_enabled}.
 */
public class WSIAppPushAlertsSettings {

    public static final String KEY_PUSH_ALERTS_ENABLED_PREFIX = "push_alerts_enabled_";

    private final SharedPreferences mPreferences;
    private final List<String> mSupportedTypes;
    private final List<String> mEnabledByDefault;

    WSIAppPushAlertsSettings(SharedPreferences preferences, Properties defaults) {
        mPreferences = preferences;
        mSupportedTypes = split(defaults.getProperty("push_alerts_supported", ""));
        mEnabledByDefault = split(defaults.getProperty("push_alerts_enabled", ""));
    }

    public boolean isPushAlertsTypeSupported(PushNotificationType type) {
        return mSupportedTypes.contains(type.name());
    }

    public boolean isAnyPushAlertsTypeSupported() {
        for (PushNotificationType type : PushNotificationType.values()) {
            if (isPushAlertsTypeSupported(type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPushAlertsTypeEnabled(PushNotificationType type) {
        // An unsupported type is always disabled, whatever its preference holds. For a supported
        // type, a stored preference wins over the default list.
        return isPushAlertsTypeSupported(type)
                && mPreferences.getBoolean(KEY_PUSH_ALERTS_ENABLED_PREFIX + type.name(),
                mEnabledByDefault.contains(type.name()));
    }

    private static List<String> split(String list) {
        // Spaces at the ends and around commas are dropped, so " A , B " gives [A, B]. An empty
        // setting gives one empty string, which matches no type name.
        return Arrays.asList(list.trim().split("\\s*,\\s*"));
    }
}
