/*
 * Checks under Robolectric how the push alert settings combine the user's stored choices with the
 * settings file's defaults and with the set of supported types.
 */
package com.belronor.android.framework.app.settings.notification;

import android.preference.PreferenceManager;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.notification.PushNotificationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WSIAppPushAlertsSettingsTest {

    private final WSIApp mApp = (WSIApp) RuntimeEnvironment.getApplication();

    /**
     * A type is enabled only when supported; the user's choice overrides the file's default.
     */
    @Test
    public void pushAlertTypesAreEnabledOnlyWhenSupported() {
        // The choices are written before the settings object is fetched. ADHOC is stored as true
        // yet asserted disabled, so a stored true by itself does not enable an unsupported type.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("push_alerts_enabled_PRECIPITATION", true)
                .putBoolean("push_alerts_enabled_LIGHTNING", false)
                .putBoolean("push_alerts_enabled_ADHOC", true)
                .apply();
        WSIAppPushAlertsSettings alerts = mApp.getSettingsManager()
                .getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();

        assertTrue(alerts.isAnyPushAlertsTypeSupported());
        // WATCH_WARNINGS has no stored choice, so its true comes from the defaults.
        assertTrue(alerts.isPushAlertsTypeEnabled(PushNotificationType.WATCH_WARNINGS));
        assertTrue(alerts.isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION));
        // LIGHTNING's stored false is what this asserts, the user's choice standing over the
        // default.
        assertFalse(alerts.isPushAlertsTypeEnabled(PushNotificationType.LIGHTNING));
        assertFalse(alerts.isPushAlertsTypeSupported(PushNotificationType.ADHOC));
        assertFalse(alerts.isPushAlertsTypeEnabled(PushNotificationType.ADHOC));
    }
}
