package com.garrotor.advert;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Detects when application moves from foreground to background.
 *
 * @see AppBackgroundListener
 */
final class AppBackgroundDetector {

    private final List<ActivityTracker> trackers = new ArrayList<>();

    /**
     * Notifies all trackers that the given activity is in foreground.
     */
    void notifyForeground(Activity activity) {
        for (ActivityTracker tracker : trackers) {
            tracker.onForeground(activity);
        }
    }

    /**
     * Lets all trackers schedule a background check.
     */
    void notifyBackground() {
        for (ActivityTracker tracker : trackers) {
            tracker.scheduleCheck();
        }
    }

    /**
     * Tracks one listener: execute() marks the app as backgrounded once, and a later onForeground
     * reports the return once.
     */
    private static class ActivityTracker extends RepeatingTask {

        // won't prevent listener from being garbage collected
        private WeakReference<AppBackgroundListener> listenerRef;
        private int pendingCount;
        private boolean inBackground;

        @Override
        public void execute() {
            // fires the background callback only once
            if (!inBackground) {
                inBackground = true;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAppBackgroundStateChanged(null);
                }
            }
        }

        /**
         * Cancels any pending background check first, so a quick return to the foreground never
         * fires the background callback.
         */
        private void onForeground(Activity activity) {
            cancel();
            if (inBackground) {
                inBackground = false;
                AppBackgroundListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onAppBackgroundStateChanged(activity);
                }
            }
        }

        /**
         * Replaces any earlier check, so repeated background notifications leave a single pending
         * run delayed by pendingCount.
         */
        void scheduleCheck() {
            cancel();
            scheduleOnce(pendingCount);
        }
    }
}
