/*
 * Handles time, timezone and connectivity broadcasts for the app's data-update scheduler receiver,
 * whose class the WSIApp supplies. Time and timezone changes are forwarded to that receiver under
 * the app's own timezone action. Connectivity events are reduced to a two-value status kept in
 * default shared preferences, and only a change of that status acts. Loss cancels updates and
 * disables the scheduler receiver. Recovery re-enables it and, once the package manager reports it
 * enabled, sends it a continue-schedule broadcast. The class is abstract but declares no abstract
 * method, so subclasses inherit all of this.
 */
package com.belronor.android.framework.app.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.log.AppLog;
import com.belronor.android.framework.utils.WSIAppUtilConstants;

public abstract class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Milliseconds between checks of the scheduler receiver's enabled state.
     */
    private static final int CHECK_COMPONENT_ENABLE_STATE_DELAY = 1000;
    private static final String KEY_CONNECTION_STATUS = "connection_status";
    /**
     * The two status codes stored under KEY_CONNECTION_STATUS. They only need to differ from each
     * other and from the -1 that the log reads use for a missing value.
     */
    private static final int CONNECTION_STATUS_AVAILABLE = 5;
    private static final int CONNECTION_STATUS_NOT_AVAILABLE = 6;

    /**
     * Drives the polling started on recovery. A new handler replaces it on each recovery event,
     * bound to the looper of the thread running onReceive.
     */
    private Handler mUIHandler;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // In debug builds every extra of the intent is logged before handling.
        if (AppConfigInfo.DEBUG) {
            AppLog.LOG_RCV.d().tagMsg(this, "onReceive: connectivity intent = ", intent);
            if (intent.getExtras() != null) {
                for (String extraKey : intent.getExtras().keySet()) {
                    AppLog.LOG_RCV.d().tagMsg(this, "extra ", extraKey, " = ", intent.getExtras().get(extraKey));
                }
            }
        }

        // Any action other than a time or timezone change is handled as a connectivity change.
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            // The application context must be a WSIApp, or this cast fails.
            final WSIApp app = (WSIApp) context.getApplicationContext();
            Class<?> appDataUpdatesSchedulerReceiverClass = app.getAppDataUpdatesSchedulerReceiverClass();
            Intent timeZoneChangeIntent = new Intent(context, appDataUpdatesSchedulerReceiverClass);
            timeZoneChangeIntent.setAction(WSIAppUtilConstants.WSI_ACTION_TIMEZONE_CHANGED);
            context.sendBroadcast(timeZoneChangeIntent);
        } else {

            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // The editor is created up front and shared by both branches. Its writes go out
            // through apply, which does not wait for disk.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Here is where you determine if there is a connections and
            // authorize update
            NetworkInfo info = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            // Loss is recognised either from the no-connectivity extra or from network info in the
            // DISCONNECTED state.
            if (noConnectivity || (info != null && info.getState() == NetworkInfo.State.DISCONNECTED)) {
                AppLog.LOG_RCV.d().tagMsg(this, "no connectivity");

                // This read is only for logging, and -1 means no status has been saved yet.
                int savedConnectivityState = sharedPreferences.getInt(KEY_CONNECTION_STATUS, -1);
                AppLog.LOG_RCV.d().tagMsg(this, "savedConnectivityState = ", savedConnectivityState);

                // A missing key reads as AVAILABLE, so the first loss is acted on. Further loss
                // events while NOT_AVAILABLE is already stored do nothing.
                if (sharedPreferences.getInt(KEY_CONNECTION_STATUS,
                        CONNECTION_STATUS_AVAILABLE) != CONNECTION_STATUS_NOT_AVAILABLE) {

                    //check that active network is not available
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A loss is recorded only when no network at all is active, so a disconnect of
                    // one network while another is up changes nothing. If the service is null,
                    // nothing is stored.
                    if (cm != null && cm.getActiveNetworkInfo() == null) {

                        editor.putInt(KEY_CONNECTION_STATUS, CONNECTION_STATUS_NOT_AVAILABLE);
                        editor.apply();

                        // On API 16 and above the loss also cancels updates and disables the
                        // receiver. Below that, only the status is stored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            disableUpdateBroadcast(context);
                        }
                    }
                }
            } else { // connectivity available
                AppLog.LOG_RCV.d().tagMsg(this, "has connectivity");

                int savedConnectivityState = sharedPreferences.getInt(KEY_CONNECTION_STATUS, -1);
                AppLog.LOG_RCV.d().tagMsg(this, "savedConnectivityState = ", savedConnectivityState);

                // Recovery needs network info that reports available. An intent without that extra
                // leaves the status untouched.
                if (info != null && info.isAvailable()) {

                    // A missing key reads as AVAILABLE, so a connect event before any loss was
                    // recorded does nothing. For example, stored 6 and an available network leads
                    // to storing 5, enabling the receiver and starting the poll.
                    if (sharedPreferences.getInt(KEY_CONNECTION_STATUS,
                            CONNECTION_STATUS_AVAILABLE) != CONNECTION_STATUS_AVAILABLE) {
                        editor.putInt(KEY_CONNECTION_STATUS, CONNECTION_STATUS_AVAILABLE);
                        editor.apply();

                        // If this point is reached that means that there
                        // has been a state change and
                        // an update should be sent to the service

                        final WSIApp app = (WSIApp) context.getApplicationContext();

                        // We need to set the remote alarm receiver state
                        // to Enabled before sending continue intent to it

                        final Class<?> appDataUpdatesSchedulerReceiverClass =
                                app.getAppDataUpdatesSchedulerReceiverClass();
                        // The enable request may not be reported at once, which is why the enabled
                        // state is polled before broadcasting.
                        setComponentEnabled(appDataUpdatesSchedulerReceiverClass, true, context);

                        // Polls once a second until the package manager reports the receiver
                        // enabled, then sends the continue intent once; it stops polling when the
                        // connection is lost again, as the loss path disables the receiver.
                        mUIHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                ComponentName appDataUpdatesSchedulerReceiver = new ComponentName(
                                        context, appDataUpdatesSchedulerReceiverClass);
                                PackageManager pm = context.getPackageManager();
                                // The state is read afresh on each tick, so a later disable during
                                // a loss is seen here too.
                                int currentState = pm.getComponentEnabledSetting(appDataUpdatesSchedulerReceiver);
                                if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == currentState) {
                                    Intent scheduleContinueIntent = new Intent(context, appDataUpdatesSchedulerReceiverClass);
                                    scheduleContinueIntent.setAction(WSIAppUtilConstants.WSI_APP_ACTION_CONTINUE_SCHEDULE);
                                    context.sendBroadcast(scheduleContinueIntent);
                                } else if (sharedPreferences.getInt(KEY_CONNECTION_STATUS,
                                        CONNECTION_STATUS_AVAILABLE) == CONNECTION_STATUS_AVAILABLE) {
                                    // Polling continues only while the stored status is still
                                    // AVAILABLE.
                                    mUIHandler.sendEmptyMessageDelayed(0, CHECK_COMPONENT_ENABLE_STATE_DELAY);
                                }
                                return true;
                            }
                        });

                        // The first check runs one second after recovery.
                        mUIHandler.sendEmptyMessageDelayed(0, CHECK_COMPONENT_ENABLE_STATE_DELAY);
                    }
                }
            }
        }
    }

    /**
     * First broadcasts the cancel-updates action tagged with the disconnected reason. Then it
     * disables the scheduler receiver, which stays disabled until the recovery path enables it
     * again.
     */
    private void disableUpdateBroadcast(Context context) {
        // cancel updates
        Intent intentCancel = new Intent(WSIAppUtilConstants.WSI_ACTION_CANCEL_UPDATES);
        intentCancel.putExtra(WSIAppUtilConstants.EXTRA_REASON, WSIAppUtilConstants.EXTRA_REASON_DISCONNECTED);
        context.sendBroadcast(intentCancel);

        Class<?> appDataUpdatesSchedulerReceiverClass = WSIApp.from(context)
                .getAppDataUpdatesSchedulerReceiverClass();
        setComponentEnabled(appDataUpdatesSchedulerReceiverClass, false /* enable */, context);
    }

    /**
     * Switches the component between explicitly enabled and disabled, never back to its default
     * state.
     */
    private void setComponentEnabled(Class<?> componentClass, boolean enable, Context context) {
        ComponentName component = new ComponentName(context, componentClass);
        PackageManager pkgManager = context.getPackageManager();
        int compState = enable?PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                :PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // DONT_KILL_APP keeps the app process alive while the component state changes.
        pkgManager.setComponentEnabledSetting(component,
                compState, PackageManager.DONT_KILL_APP);
    }
}
