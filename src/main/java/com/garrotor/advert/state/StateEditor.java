package com.garrotor.advert.state;

import android.content.SharedPreferences;

/**
 * Chainable changes to the {@link StateStore}; {@link #apply()} writes them in the background,
 * {@link #commit()} at once.
 */
public final class StateEditor {
    private final SharedPreferences.Editor editor;

    StateEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public StateEditor putDelay(int jobId, long delay) {
        // Keys carry the job id, e.g. "delay_2008".
        editor.putLong("delay_" + jobId, delay);
        return this;
    }

    public StateEditor setSessionStarted(boolean started) {
        editor.putBoolean("session_started", started);
        return this;
    }

    public StateEditor setLastRun(int jobId, long time) {
        editor.putLong("last_" + jobId, time);
        return this;
    }

    /**
     * The result of a run at {@code now} stays valid for {@code validity} ms; a job without a positive interval is
     * marked -1, to be rescheduled.
     */
    public StateEditor setValidUntil(int jobId, long now, long validity) {
        // For example, now 1,000,000 and validity 60,000 store 1,060,000, while validity 0 or
        // below stores -1.
        editor.putLong("valid_" + jobId, validity > 0 ? now + validity : -1);
        return this;
    }

    /** The job ran with an advertising id read from the cache. */
    public StateEditor markCached(int jobId) {
        editor.putBoolean("cached_" + jobId, true);
        return this;
    }

    /**
     * One count for all jobs, not kept per job.
     */
    public StateEditor setFailureCount(int count) {
        editor.putInt("failures", count);
        return this;
    }

    public void apply() {
        editor.apply();
    }

    public void commit() {
        editor.commit();
    }
}
