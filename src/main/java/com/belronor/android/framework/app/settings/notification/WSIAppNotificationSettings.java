/*
 * Builds the push alert settings once, from the default shared preferences and the settings
 * manager's defaults. The getter always returns that same instance.
 */
package com.belronor.android.framework.app.settings.notification;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belronor.android.framework.app.WSIApp;

/**
 * Notification settings of the app; created by the settings manager.
 */
public class WSIAppNotificationSettings {

    private final WSIAppPushAlertsSettings mPushAlertsSettings;

    public WSIAppNotificationSettings(Context context) {
        // The WSIApp settings manager must already exist when this constructor runs, because its
        // defaults are read here.
        mPushAlertsSettings = new WSIAppPushAlertsSettings(
                PreferenceManager.getDefaultSharedPreferences(context),
                WSIApp.from(context).getSettingsManager().getDefaults());
    }

    public WSIAppPushAlertsSettings getPushAlerstSettings() {
        return mPushAlertsSettings;
    }
}
