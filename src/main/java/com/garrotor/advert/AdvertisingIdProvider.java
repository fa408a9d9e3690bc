package com.garrotor.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.garrotor.advert.sensor.AdvertisingInfo;

import java.util.UUID;

/**
 * The advertising identity of a job cycle. The device offers no advertising id service here, so the SDK makes a
 * random id once and keeps it, and tracking with it is not limited.
 */
class AdvertisingIdProvider {
    private static final String PREFS = "com.garrotor.advert.adid";

    interface AdvertisingInfoCallback {
        void onAdvertisingInfo(AdvertisingInfo response);
    }

    /** The identity: the stored advertising id, made and stored the first time. */
    @NonNull
    static AdvertisingInfo getAdvertisingInfo(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AdvertisingInfo info = new AdvertisingInfo();
        // cached is true only when an id was already stored by an earlier call.
        info.advertisingId = prefs.getString("id", null);
        info.cached = info.advertisingId != null;
        if (!info.cached) {
            // On the first call ever, a random UUID is made and cached stays false.
            info.advertisingId = UUID.randomUUID().toString();
            // apply writes in the background, but SharedPreferences holds the value in memory at
            // once, so the next call reads the same id.
            prefs.edit().putString("id", info.advertisingId).apply();
        }
        return info;
    }

    /** Reads (or makes) the identity and hands it to the callback on the worker's thread. */
    void fetchAdvertisingId(@NonNull Context context, @NonNull WorkerThreadBase worker,
                            @NonNull final AdvertisingInfoCallback callback) {
        // The id is read on the calling thread; only the callback goes through the worker's
        // handler.
        final AdvertisingInfo info = getAdvertisingInfo(context);
        WorkerThreadBase.MessageHandler handler = worker.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAdvertisingInfo(info);
                }
            });
        }
    }
}
