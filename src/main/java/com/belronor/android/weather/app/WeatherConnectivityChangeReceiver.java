package com.belronor.android.weather.app;

import com.belronor.android.framework.app.utils.ConnectivityChangeBroadcastReceiver;

/**
 * The app's connectivity receiver, declared in the manifest for connectivity, time and time zone changes.
 */
public class WeatherConnectivityChangeReceiver extends ConnectivityChangeBroadcastReceiver {
}
