/*
 * Runs execute after a delay on the looper of the thread that last scheduled or ticked it, either
 * repeatedly or once. Each tick swaps in a fresh Handler and TickRunnable before posting again. A
 * cancel that arrives while execute is running is deferred until it returns.
 */
package com.garrotor.advert;

import android.os.Handler;

public abstract class RepeatingTask {

    private int intervalMillis;
    private Handler handler;
    private TickRunnable task;
    private boolean running;
    private boolean once;
    /**
     * executing and cancelPending let a cancel called from inside execute postpone the clearing
     * until the tick finishes.
     */
    private volatile boolean executing;
    private volatile boolean cancelPending;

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

    /**
     * new Handler() binds to the calling thread's looper, so schedule must be called on a thread
     * that has one. clearTask first deactivates and removes any earlier runnable.
     */
    private void resetTask() {
        clearTask();
        handler = new Handler();
        task = new TickRunnable();
    }

    /**
     * Does nothing while running, so calling schedule(500) after schedule(1000) keeps the 1000 ms
     * interval.
     */
    public void schedule(int intervalMillis) {
        if (!running) {
            running = true;
            this.intervalMillis = intervalMillis;

            resetTask();
            postNext();
        }
    }

    /**
     * After one execute the task cancels itself instead of reposting. A schedule already running
     * keeps its own mode.
     */
    public void scheduleOnce(int intervalMillis) {
        if (!running) {
            once = true;
        }
        schedule(intervalMillis);
    }

    private void postNext() {
        if (handler != null && task != null) {
            handler.postDelayed(task, intervalMillis);
        }
    }

    public void cancel() {
        if (!executing) {
            running = false;
            once = false;
            clearTask();
        } else {
            this.cancelPending = true;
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

                if (RepeatingTask.this.cancelPending) {
                    RepeatingTask.this.cancelPending = false;
                    RepeatingTask.this.cancel();
                } else {
                    if (!once) {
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
