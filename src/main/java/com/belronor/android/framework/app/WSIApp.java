package com.belronor.android.framework.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belronor.android.framework.app.analytics.AnalyticsProvider;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.WSIAppSettingsManager;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.app.utils.AppDataUpdatesSchedulerReceiver;
import com.belronor.android.framework.app.utils.HockeyAppCrashListener;
import com.belronor.android.framework.log.ALog;
import com.belronor.android.weather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The application: holds the app-wide services the screens reach with {@link #from(Context)}: the
 * settings manager, the analytics provider, the UI theme and the app's name and versions.
 */
public class WSIApp extends Application {

    private WSIAppSettingsManager mSettingsManager;
    private AnalyticsProvider mAnalyticsProvider;

    public static WSIApp from(Context context) {
        return (WSIApp) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfigInfo.DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mSettingsManager = new WSIAppSettingsManager(this);
        mAnalyticsProvider = new AnalyticsProvider();
        try {
            HockeyAppCrashListener.initalize(this);
        } catch (IllegalArgumentException e) {
            // The HockeyApp app ids are placeholders until the app is registered with the service.
            ALog.e.tagMsg(this, "crash reporting not started: ", e.getMessage());
        }
    }

    public WSIAppSettingsManager getSettingsManager() {
        return mSettingsManager;
    }

    public AnalyticsProvider getAnalyticsProvider() {
        return mAnalyticsProvider;
    }

    public UITheme getUITheme() {
        return mSettingsManager.getSettings(WSIAppUiSettings.class).getUITheme();
    }

    /**
     * The receiver that schedules the app's data updates; the connectivity receiver enables it while
     * the device is online and disables it while offline.
     */
    public Class<?> getAppDataUpdatesSchedulerReceiverClass() {
        return AppDataUpdatesSchedulerReceiver.class;
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    /**
     * The version name followed by the version code, e.g. "1.0 (1)".
     */
    public String getExtendedAppVersion() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName + " (" + info.versionCode + ")";
    }

    /**
     * When the package was first installed and last updated, one line each.
     */
    public String getPackageInstallTimes() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        String separator = System.getProperty("line.separator");
        return "Installed: " + format.format(new Date(info.firstInstallTime)) + separator
                + "Updated: " + format.format(new Date(info.lastUpdateTime)) + separator;
    }

    /**
     * The versions of the app, of Android and of the crash reporting SDK, one line each.
     */
    public String getAllVersions() {
        String separator = System.getProperty("line.separator");
        return "App: " + getAppName() + " " + getExtendedAppVersion() + separator
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + separator
                + "HockeySDK: " + HockeyAppCrashListener.getVersion() + separator;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
