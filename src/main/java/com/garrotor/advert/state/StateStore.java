package com.garrotor.advert.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Per-job schedule state: until when a job's last result stays valid (-1: to be rescheduled), its stored delay,
 * the count of failed config fetches since the last success, and whether a session is running.
 */
public final class StateStore {
    private final SharedPreferences prefs;

    StateStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public long getValidUntil(int jobId) {
        // 0 when never set, which is distinct from the -1 that setValidUntil stores.
        return prefs.getLong("valid_" + jobId, 0);
    }

    public long getDelay(int jobId) {
        // -1 when no delay has been stored for the job.
        return prefs.getLong("delay_" + jobId, -1);
    }

    public int getFailureCount() {
        return prefs.getInt("failures", 0);
    }

    public boolean isSessionStarted() {
        return prefs.getBoolean("session_started", false);
    }

    @NonNull
    public StateEditor edit(@NonNull Context context) {
        return new StateEditor(prefs.edit());
    }
}
