package com.garrotor.advert;

import android.os.Handler;

/**
 * Runs execute on the Handler of the thread that calls schedule, which must have a Looper;
 * schedule does nothing while already running.
 */
public abstract class RepeatingTask {

    private int intervalMillis;
    private Handler handler;
    private TickRunnable task;
    private boolean running;
    private boolean repeating;
    private volatile boolean executing;
    private volatile boolean restartPending;

    private void clearTask() {
        if (task != null) {
            task.cancel();
            if (handler != null) {
                handler.removeCallbacks(task);
            }
            task = null;
        }
        handler = null;
    }

    private void resetTask() {
        clearTask();
        handler = new Handler();
        task = new TickRunnable();
    }

    public void schedule(int intervalMillis) {
        if (!running) {
            running = true;
            this.intervalMillis = intervalMillis;

            resetTask();
            postNext();
        }
    }

    /**
     * The repeating flag here actually means "run once": after one execute the task cancels itself
     * instead of reposting. A schedule already running keeps its own mode.
     */
    public void scheduleOnce(int intervalMillis) {
        if (!running) {
            repeating = true;
        }
        schedule(intervalMillis);
    }

    private void postNext() {
        if (handler != null && task != null) {
            handler.postDelayed(task, intervalMillis);
        }
    }

    /**
     * A cancel during execute is deferred and applied once execute returns, so the running tick
     * never has its state cleared under it.
     */
    public void cancel() {
        if (!executing) {
            running = false;
            repeating = false;
            clearTask();
        } else {
            this.restartPending = true;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public abstract void execute();

    private class TickRunnable implements Runnable {

        private volatile boolean active = true;

        @Override
        public void run() {
            if (active) {
                executing = true;
                execute();
                executing = false;

                if (RepeatingTask.this.restartPending) {
                    RepeatingTask.this.restartPending = false;
                    RepeatingTask.this.cancel();
                } else {
                    // Each tick creates a fresh Handler and runnable before posting the next one,
                    // leaving no earlier runnable to fire.
                    if (!repeating) {
                        resetTask();
                        postNext();
                    } else {
                        RepeatingTask.this.cancel();
                    }
                }
            }
        }

        public void cancel() {
            active = false;
        }
    }
}
