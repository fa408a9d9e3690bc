package com.garrotor.advert.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.permissions.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Device and app checks the SDK's jobs rest on: network, location, battery, storage, threads and how jobs are
 * scheduled.
 */
public final class AppUtils {
    /**
     * volatile so a context set on one thread is seen by jobs on others. Null until init runs.
     */
    private static volatile Context appContext;

    private AppUtils() {
    }

    /** Keeps the application context for the parts that run without one handed in. */
    public static void init(@NonNull Context context) {
        // The application context, so no activity is held beyond its life.
        appContext = context.getApplicationContext();
    }

    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    @Nullable
    public static Context getContext() {
        return appContext;
    }

    public static boolean isOnline(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean hasNetwork(@NonNull Context context) {
        return isOnline(context);
    }

    public static boolean hasLocationPermission(@NonNull Context context) {
        return PermissionChecker.hasFineLocationPermission(context)
                || PermissionChecker.hasCoarseLocationPermission(context);
    }

    public static boolean isLocationProviderEnabled(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider is enough.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The app may read the location and a provider is on. */
    public static boolean canAccessLocation(@NonNull Context context) {
        return hasLocationPermission(context) && isLocationProviderEnabled(context);
    }

    public static boolean isLocationAvailable(@NonNull Context context) {
        return canAccessLocation(context);
    }

    /** Battery charge from 0 to 1; 1 when the device does not tell. */
    public static float getBatteryLevel(@NonNull Context context) {
        // A null receiver registers nothing and only returns the last sticky battery broadcast.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // A level of 45 on a scale of 100 gives 0.45. Missing or invalid extras give 1, so
        // shouldRunJob is not held back by an unknown level.
        return level < 0 || scale <= 0 ? 1f : level / (float) scale;
    }

    @NonNull
    public static File getStorageDirectory(@NonNull Context context) {
        File dir = new File(context.getFilesDir(), "advert");
        // Creates the directory if it is absent. mkdirs returns false when it already exists.
        dir.mkdirs();
        return dir;
    }

    /** A config can be fetched: the device is online and the config job has an interval. */
    public static boolean isAdAvailable(@NonNull Context context, @NonNull SdkConfig config) {
        // A request interval of 0 or below turns fetching off.
        return isOnline(context) && config.getRequestConfig().getInterval() > 0;
    }

    /** The first data task (2000) may run: the battery is above its threshold. */
    public static boolean shouldRunJob(@NonNull Context context) {
        // With the default threshold of 0 this always passes, since the level is never below 0.
        return getBatteryLevel(context) >= VerveAdSDK.getSdkConfig(context).getJob2000Config().getBatteryThreshold();
    }

    public static boolean useJobScheduler(@NonNull Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Jobs run as timers in this process when the app does not declare the SDK's job service and alarm receiver,
     * so the system could not start them.
     */
    public static boolean shouldRunInProcess(@NonNull Context context, @NonNull SdkConfig config) {
        PackageManager pm = context.getPackageManager();
        try {
            // The system components must both be declared. If either is missing, the lookup throws
            // and jobs run in this process.
            pm.getServiceInfo(new ComponentName(context, "com.garrotor.advert.VerveSupportJobService"), 0);
            pm.getReceiverInfo(new ComponentName(context, "com.garrotor.advert.VerveSupportReceiver"), 0);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    public static void runOnMainThread(@NonNull Runnable runnable) {
        // On the main thread the runnable runs before this returns. From any other thread it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runOnUiThread(@NonNull Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void showNotification(@NonNull Context context, @NonNull String message) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        String channel = "advert";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel. Creating one that already exists changes
            // nothing.
            nm.createNotificationChannel(new NotificationChannel(channel, "Ad SDK", NotificationManager.IMPORTANCE_LOW));
        }
        // The fixed tag and id mean each new message replaces the previous notification.
        nm.notify(channel, 1, new NotificationCompat.Builder(context, channel)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .build());
    }

    /** The app is a debug build, whose SDK messages are worth telling. */
    public static boolean isLogEnabled(@NonNull Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTablet(@NonNull Context context) {
        // A tablet is a device whose smallest width is at least 600 dp.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTelevision(@NonNull Context context) {
        UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** An asset's text, or null when the app does not have it. */
    @Nullable
    public static String readAsset(@NonNull Context context, @NonNull String name) {
        try {
            return HttpUtils.read(context.getAssets().open(name));
        } catch (IOException e) {
            // A missing asset gives null. readRawResource throws instead, because its resources
            // ship with the SDK.
            return null;
        }
    }

    /** A raw resource's text (the SDK's own templates). */
    @NonNull
    public static String readRawResource(@NonNull Context context, @RawRes int id) {
        try {
            return HttpUtils.read(context.getResources().openRawResource(id));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int dpToPx(@NonNull Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 50 dp at density 2.625 is 131.25 px, giving 131.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void setBackground(@NonNull View view, @Nullable Drawable background) {
        view.setBackground(background);
    }

    /** Some app on the device can take the intent. */
    public static boolean canHandleIntent(@NonNull Context context, @NonNull Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** The app declares the permission in its manifest (granted at install before Android 6). */
    public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // requestedPermissions is null when the manifest asks for none. This checks only the
            // declaration, not a runtime grant.
            return requested != null && Arrays.asList(requested).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
