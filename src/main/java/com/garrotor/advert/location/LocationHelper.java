/*
 * Runs the location job, type 1001, through an AdJobRunner. The job looks for the newest last
 * known location among the enabled providers. If it finds one, it writes that location to the SDK
 * state's location handle and reports success. If not, it marks the location pending, asks for a
 * single update and reports an error. When that update later arrives on the main thread, record
 * stores it and clears the pending flag. getLastLocation is public, and RequestHelper uses it for
 * ad requests.
 */
package com.garrotor.advert.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.AdJobRunner;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveJob;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.sensor.AdvertisingInfo;
import com.garrotor.advert.state.AdSdkState;

/**
 * The location job (1001): records the device's last known location in the SDK state, and asks the location
 * providers for a fresh one when there is none.
 */
public final class LocationHelper {

    private LocationHelper() {
    }

    @NonNull
    public static AdJobRunner<?, ?, ?, ?> createJobRunner() {
        return new AdJobRunner<>(new LocationJob());
    }

    /** The newest last known location of the enabled providers, or null without permission or fix. */
    @Nullable
    public static Location getLastLocation(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !AppUtils.hasLocationPermission(context)) {
            return null;
        }
        // Kept by fix time: a GPS fix at time 1000 and a network fix at time 1500 leave the
        // network fix as best.
        Location best = null;
        // Permission can be withdrawn between the check above and these calls; the
        // SecurityException is then treated as having no fix.
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    /** Asks for one location update; when it comes it is recorded in the state. */
    public static void requestUpdate(@NonNull Context context, @NonNull final AdSdkState state) {
        // The application context is used because the listener outlives this call and must not
        // hold on to an activity.
        final Context appContext = context.getApplicationContext();
        final LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !AppUtils.canAccessLocation(appContext)) {
            return;
        }
        // canAccessLocation has already required GPS or network to be on, so when network is off,
        // GPS is the enabled one.
        final String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // The request is made with the main looper, so the listener's callback runs on the main
        // thread.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lm.requestSingleUpdate(provider, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            record(appContext, state, location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // permission withdrawn or provider gone: no update
                }
            }
        });
    }

    private static void record(Context context, AdSdkState state, Location location) {
        // The stored time is when the update was recorded, not the fix's own time;
        // setPending(false) ends any wait that the job started.
        state.getLocationHandle(context).edit(context)
                .setLocation(location.getLatitude(), location.getLongitude(), System.currentTimeMillis())
                .setPending(false)
                .commit();
    }

    /** Result of the location job. */
    static final class LocationResult implements VerveJob.ResultType, VerveJob.ErrorType {
    }

    private static final class LocationJob
            implements VerveJob<Void, VerveJob.ResultListener<LocationResult, LocationResult>> {

        @Override
        public int getType() {
            return 1001;
        }

        @Override
        public boolean run(Context context, SdkConfig sdkConfig, AdvertisingInfo advertisingInfo, long initStartTime,
                           ResultListener<LocationResult, LocationResult> completion) {
            AdSdkState state = VerveAdSDK.getSdkState(context);
            Location location = getLastLocation(context);
            if (location != null) {
                record(context, state, location);
                completion.onSuccess(new LocationResult());
            } else {
                // Pending is set before the request, so the state shows a location is awaited
                // until record clears it.
                state.getLocationHandle(context).edit(context).setPending(true).commit();
                requestUpdate(context, state);
                // The job reports an error even though the requested update may still arrive and
                // be recorded later.
                completion.onError(new LocationResult());
            }
            // Returns true on both paths; the outcome itself goes through the completion listener.
            return true;
        }
    }
}
