package com.garrotor.advert.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.garrotor.advert.data.SessionRecord;

/**
 * The SDK's persistent state, kept in its own SharedPreferences: the per-job schedule ({@link StateStore}), the
 * location job's progress ({@link StateHandle}) and the last session ({@link SessionRecord}).
 */
public final class AdSdkState {
    private static final String PREFS = "com.garrotor.advert.state";

    static SharedPreferences prefs(@NonNull Context context) {
        // The application context's file, so every caller shares one private preferences file
        // whatever context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @NonNull
    public StateStore getJobStore(@NonNull Context context) {
        // Store, handle and session record all wrap the same file, so their key prefixes
        // ("delay_", "valid_", "loc_", ...) must not collide.
        return new StateStore(prefs(context));
    }

    @NonNull
    public StateHandle getLocationHandle(@NonNull Context context) {
        return new StateHandle(prefs(context));
    }

    @NonNull
    public SessionRecord getSession(@NonNull Context context) {
        return new SessionRecord(prefs(context));
    }
}
