package com.garrotor.advert.state;

import android.content.SharedPreferences;

/**
 * Changes to the location job's progress ({@link StateHandle}), written by {@link #commit()}.
 */
public final class StateWriter {
    private final SharedPreferences.Editor editor;

    StateWriter(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public StateWriter setAttempts(int attempts) {
        editor.putInt("loc_attempts", attempts);
        return this;
    }

    public StateWriter setPending(boolean pending) {
        editor.putBoolean("loc_pending", pending);
        return this;
    }

    /** Records a received location and the time it came. */
    public StateWriter setLocation(double latitude, double longitude, long time) {
        // SharedPreferences has no double type, so the coordinates are kept as text.
        // String.valueOf round-trips a double exactly.
        editor.putString("loc_lat", String.valueOf(latitude))
                .putString("loc_lon", String.valueOf(longitude))
                .putLong("loc_time", time);
        return this;
    }

    public void commit() {
        // commit() writes synchronously, so the change is on disk when this returns.
        editor.commit();
    }
}
