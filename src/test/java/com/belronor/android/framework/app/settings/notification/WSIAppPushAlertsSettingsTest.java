package com.belronor.android.framework.app.settings;

import android.preference.PreferenceManager;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.notification.PushNotificationType;
import com.belronor.android.framework.app.settings.advertising.WSIAppAdvertisingSettings;
import com.belronor.android.framework.app.settings.notification.WSIAppNotificationSettings;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.utils.DestinationEndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WSIAppSettingsManagerTest {

    private final WSIApp mApp = (WSIApp) RuntimeEnvironment.getApplication();

    @Test
    public void settingsComeFromTheSettingsFile() {
        WSIAppSettingsManager manager = mApp.getSettingsManager();

        assertSame(manager.getSettings(WSIAppUiSettings.class), manager.getSettings(WSIAppUiSettings.class));
        assertEquals(UITheme.CLASSIC, mApp.getUITheme());
        assertEquals(0, manager.getSettings(WSIAppUiSettings.class).getPagesConfiguration()
                .getPageConfiguration(DestinationEndPoint.MAP.getStrID()).getVideoAd());
        assertNull(manager.getSettings(WSIAppUiSettings.class).getPagesConfiguration()
                .getPageConfiguration(DestinationEndPoint.LOCATIONS.getStrID()));
        assertEquals("", manager.getSettings(WSIAppAdvertisingSettings.class).getVideoAdsURL());
    }

    /**
     * A type is enabled only when supported; the user's choice overrides the file's default.
     */
    @Test
    public void pushAlertTypesAreEnabledOnlyWhenSupported() {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("push_alerts_enabled_PRECIPITATION", true)
                .putBoolean("push_alerts_enabled_LIGHTNING", false)
                .putBoolean("push_alerts_enabled_ADHOC", true)
                .apply();
        WSIAppPushAlertsSettings alerts = mApp.getSettingsManager()
                .getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();

        assertTrue(alerts.isAnyPushAlertsTypeSupported());
        assertTrue(alerts.isPushAlertsTypeEnabled(PushNotificationType.WATCH_WARNINGS));
        assertTrue(alerts.isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION));
        assertFalse(alerts.isPushAlertsTypeEnabled(PushNotificationType.LIGHTNING));
        assertFalse(alerts.isPushAlertsTypeSupported(PushNotificationType.ADHOC));
        assertFalse(alerts.isPushAlertsTypeEnabled(PushNotificationType.ADHOC));
    }
}
