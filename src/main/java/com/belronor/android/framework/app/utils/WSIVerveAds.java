/*
 * Starts the Verve ad SDK at most once per create() cycle, and only in the app's main process.
 * create() builds the singleton from the Application, or reuses it, and clears its initialized
 * flag. start() must come after create(), since it uses the singleton directly. It initializes the
 * SDK when the current process name equals the package name, and turns on verbose SDK logging in
 * debug builds. Calling create() again makes the next start() initialize once more.
 */
package com.belronor.android.framework.app.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.garrotor.advert.VerveAdSDK;
import com.belronor.android.framework.app.settings.AppConfigInfo;

import java.util.List;

public class WSIVerveAds {

    private static WSIVerveAds mInstance;

    private final Context mContext;

    private boolean mIsInitialized = false;

    private WSIVerveAds(Context context) {
        // Keeps the application context, which the cast to Application in doStart relies on.
        mContext = context.getApplicationContext();
    }

    public static void create(Application app) {
        if (mInstance == null) {
            mInstance = new WSIVerveAds(app);
        }
        // The flag is reset even when the instance already exists.
        mInstance.mIsInitialized = false;
    }

    public static String getVersion() {
        return VerveAdSDK.sdkVersion();
    }

    public static boolean start() {
        return mInstance.doStart();
    }
    private boolean doStart() {
        if (!mIsInitialized) {
            ActivityManager.RunningAppProcessInfo currentProcess = getProcessInfo();

            // In any other process, or when this process isn't listed, nothing is initialized and
            // false is returned, so a later start() tries again.
            if (mContext.getPackageName().equals(currentProcess.processName)) {
                String propertyId = "";

                VerveAdSDK.initialize((Application) mContext, propertyId, new VerveAdSDK.InitializationListener(){
                    @Override
                    public void onInitialized(VerveAdSDK sdk) {
                        if (AppConfigInfo.DEBUG) {
                            //debug level logging
                            VerveAdSDK.instance().setLogPrintLevel(Log.VERBOSE);
                        }
                    }
                });
                mIsInitialized = true;
            }
        }
        return mIsInitialized;
    }

    private ActivityManager.RunningAppProcessInfo getProcessInfo() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if(proc.pid == android.os.Process.myPid()) {
                    return proc;
                }
            }
        }
        // The fallback has no process name, so the name match in doStart fails.
        return new ActivityManager.RunningAppProcessInfo();
    }
}
