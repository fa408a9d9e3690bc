/*
 * Connects the HockeyApp crash manager and metrics to the application. The static initializer
 * picks an app id by build type and registers one listener instance. It then attaches crash
 * metadata, sets reports to always be sent without asking, processes pending reports and registers
 * metrics. The listener builds each crash description from install times, versions and recent
 * warning-level log lines, and opts into automatic upload. It reaches the app only through a weak
 * reference.
 */
package com.belronor.android.framework.app.utils;

import android.app.Application;
import android.content.Context;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.AppConfigInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;
import net.hockeyapp.android.objects.CrashManagerUserInput;
import net.hockeyapp.android.objects.CrashMetaData;

/**
 * HockeyApp crash logs exchange service implementation
 */
public class HockeyAppCrashListener extends CrashManagerListener {
    /**
     * The listener is handed to the crash manager, but it holds the context only weakly.
     */
    private final WeakReference<Context> mRefContext;

    private HockeyAppCrashListener(Context context) {
        super();
        mRefContext = new WeakReference<Context>(context);
    }

    private Context getContext() {
        return mRefContext.get();
    }

    /**
     * The Application passed in must be a WSIApp, since both WSIApp.from and the cast below rely
     * on it. The steps run in a fixed order: initialize, set metadata, handle user input, then
     * execute.
     */
    public static void initalize(Application app) {
        String appId;
        if (AppConfigInfo.DEBUG) {
            appId = "YOUR_HOCKEYAPP_DEBUG_APP_ID";
        } else {
            appId = "YOUR_HOCKEYAPP_RELEASE_APP_ID";
        }
        HockeyAppCrashListener crashListener = new HockeyAppCrashListener(app);

        CrashManager.initialize(app, appId, crashListener);

        // Overwrite name to concrete application field.
        Constants.APP_PACKAGE = "com.belronor.android.weather";

        // The metadata fields carry app data, not user data: the description holds the app name,
        // the user ID the package name, and the email the extended app version.
        final CrashMetaData crashMetaData = new CrashMetaData();
        crashMetaData.setUserDescription(WSIApp.from(app).getAppName());
        crashMetaData.setUserID(app.getPackageName());
        crashMetaData.setUserEmail(((WSIApp) app.getApplicationContext()).getExtendedAppVersion());

        // The always-send input makes queued crashes go out without showing the user a prompt.
        CrashManager.handleUserInput(CrashManagerUserInput.CrashManagerUserInputAlwaysSend, crashMetaData,
                crashListener, new WeakReference<Context>(app), false);
        // Processes any stored crash reports, using the same listener instance.
        CrashManager.execute(app, crashListener);

        MetricsManager.register(app, appId);
    }

    @Override
    public void onNewCrashesFound() {
        super.onNewCrashesFound();
    }

    @Override
    public void onCrashesNotSent() {
        super.onCrashesNotSent();
    }

    @Override
    public void onCrashesSent() {
        super.onCrashesSent();
    }

    @Override
    public String getDescription() {
        // Install times and versions, followed by recent log lines
        String separator = System.getProperty("line.separator");
        String result = "";
        // Both casts need getContext() to still return the WSIApp context.
        result += ((WSIApp) getContext().getApplicationContext()).getPackageInstallTimes();
        result += ((WSIApp) getContext().getApplicationContext()).getAllVersions();
        result += separator
                + "-------Log file-------"
                + separator;

        try {
            // -m 20 caps the output at 20 lines, -d dumps the buffer and exits, and *:W keeps
            // warnings and above from every tag.
            Process process = Runtime.getRuntime().exec("logcat -m 20 -d *:W"); // warnings and errors
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
            // If an IOException occurs, the log header is still returned, followed by no log
            // lines.
            bufferedReader.close();
            result += log.toString();
        } catch (IOException ignore) {
        }

        return result;
    }

    /**
     * Returns a fixed string without asking the library.
     */
    public static String getVersion() {
        return "5.1.0";
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        // Returning true lets the library upload crashes without asking the user.
        return true;
    }
}
