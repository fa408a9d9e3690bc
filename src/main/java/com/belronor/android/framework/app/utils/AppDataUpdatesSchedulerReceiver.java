package com.belronor.android.framework.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belronor.android.framework.log.AppLog;

/**
 * Schedules the app's background data updates. It is enabled only while the device is online (see
 * {@link ConnectivityChangeBroadcastReceiver}), which sends it the continue-schedule and time zone change
 * requests. This app has no background data updates: the screens load their data themselves, so the
 * requests are only logged.
 */
public class AppDataUpdatesSchedulerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // LOG_RCV writes at debug level, so this appears only when AppConfigInfo.DEBUG is set; a
        // null action prints as null.
        AppLog.LOG_RCV.d().tagMsg(this, "scheduler request ", intent.getAction());
    }
}
