/*
 * Calls the connectivity receiver directly with broadcast intents under Robolectric, setting the
 * active network through the ConnectivityManager shadow. It then checks what the receiver records:
 * the connection_status preference, the enabled state of the scheduler receiver, and the
 * broadcasts it sends. A lost network disables the scheduler and broadcasts a cancel. A restored
 * network re-enables the scheduler and later sends it a continue through the main looper. A time
 * zone change is forwarded to the scheduler without writing a status.
 */
package com.belronor.android.framework.app.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.belronor.android.weather.app.WeatherConnectivityChangeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeBroadcastReceiverTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The same component is the one the receiver enables or disables and the explicit target of
     * the broadcasts it forwards.
     */
    private final ComponentName mScheduler = new ComponentName(mApp, AppDataUpdatesSchedulerReceiver.class);

    @Test
    public void lostNetworkStopsUpdatesAndRestoredNetworkContinuesThem() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        WeatherConnectivityChangeReceiver receiver = new WeatherConnectivityChangeReceiver();

        // The active network is set before each onReceive to match the intent's extras, so the
        // receiver sees the same state whichever source it reads.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));

        // The status, the scheduler state and the last broadcast are checked right after onReceive
        // with no looper idling, so the lost-network handling happens during the call itself.
        assertEquals(6, connectionStatus());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(mScheduler));
        Intent cancel = lastBroadcast();
        assertEquals("wsi.intent.action.framework.app.CANCEL_UPDATES", cancel.getAction());
        assertEquals(10, cancel.getIntExtra("wsi.intent.action.framework.app.extra.REASON", 0));

        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected);
        receiver.onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));

        assertEquals(5, connectionStatus());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mApp.getPackageManager().getComponentEnabledSetting(mScheduler));
        // Counting before idling isolates the continue: it is posted to the main looper and is
        // only sent once a second of looper time has passed.
        int broadcasts = broadcasts().size();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(broadcasts + 1, broadcasts().size());
        Intent resume = lastBroadcast();
        assertEquals("wsi.intent.action.framework.app.CONTINUE_SCHEDULE", resume.getAction());
        assertEquals(mScheduler, resume.getComponent());

        // A repeated "connected" broadcast is no state change: nothing more is sent.
        receiver.onReceive(mApp, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
        // Idling two seconds gives any delayed send time to fire, so the unchanged count shows the
        // repeat was ignored rather than still pending.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(broadcasts + 1, broadcasts().size());
    }

    /** A network back for under a second and lost again ends the check; the next return continues once. */
    @Test
    public void networkLostBeforeTheFirstCheckEndsItsChecks() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Application.CONNECTIVITY_SERVICE);
        WeatherConnectivityChangeReceiver receiver = new WeatherConnectivityChangeReceiver();
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected);
        // The network goes lost, back, then lost again with no idling in between.
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(mApp, lost);

        shadowOf(cm).setActiveNetworkInfo(connected);
        receiver.onReceive(mApp, back);
        shadowOf(cm).setActiveNetworkInfo(null);
        receiver.onReceive(mApp, lost);
        // The continue queued by the brief return must be dropped when the network goes again, so
        // five idle seconds send none.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, continueIntents());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // A fresh return after that schedules its own continue.
        receiver.onReceive(mApp, back);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Exactly one is sent, so the dropped check left nothing behind to add a second.
        assertEquals(1, continueIntents());
    }

    @Test
    public void timeZoneChangeIsForwardedToTheScheduler() {
        // The time zone intent goes through the same receiver as connectivity changes.
        new WeatherConnectivityChangeReceiver().onReceive(mApp, new Intent(Intent.ACTION_TIMEZONE_CHANGED));

        Intent forwarded = lastBroadcast();
        assertEquals("wsi.intent.action.framework.app.TIMEZONE_CHANGED", forwarded.getAction());
        assertEquals(mScheduler, forwarded.getComponent());
        // -1 is the default that connectionStatus falls back to, so this shows no status was
        // written for this intent.
        assertEquals(-1, connectionStatus());
    }

    private int connectionStatus() {
        // Returns -1 when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(mApp).getInt("connection_status", -1);
    }

    private long continueIntents() {
        // Counts every continue in the whole broadcast list, not only those sent since the last
        // check.
        return broadcasts().stream()
                .filter(i -> "wsi.intent.action.framework.app.CONTINUE_SCHEDULE".equals(i.getAction())).count();
    }

    private List<Intent> broadcasts() {
        return shadowOf(mApp).getBroadcastIntents();
    }

    private Intent lastBroadcast() {
        List<Intent> intents = broadcasts();
        // Throws IndexOutOfBoundsException when nothing has been broadcast, so callers expect at
        // least one send before asking.
        return intents.get(intents.size() - 1);
    }
}
