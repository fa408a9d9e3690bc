package com.garrotor.advert.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * Progress of the location job (1001): whether an update was asked for and not yet received, and the time of
 * the last location received.
 */
public final class StateHandle {
    private final SharedPreferences prefs;

    StateHandle(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @NonNull
    public StateWriter edit(@NonNull Context context) {
        return new StateWriter(prefs.edit());
    }

    /** An update is due when one is pending or no location was ever received. */
    public boolean isUpdateDue() {
        // A stored time of 0 counts as never received, so a location recorded with time 0 keeps an
        // update due.
        return prefs.getBoolean("loc_pending", false) || prefs.getLong("loc_time", 0) == 0;
    }
}
