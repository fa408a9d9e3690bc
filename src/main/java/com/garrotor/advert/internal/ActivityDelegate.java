package com.garrotor.advert.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The behaviour of an SDK screen, run by {@link DelegateActivity}: the host hands on its lifecycle and keys.
 * Subclasses need a public no-argument constructor; the host makes them by class name.
 */
public class ActivityDelegate {
    private Activity activity;

    /**
     * Called by DelegateActivity before onCreate, so getActivity is null until then.
     */
    void attach(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** The orientation the screen's content asks for; null leaves the activity's own. */
    public OrientationHandler getOrientationHandler() {
        return null;
    }

    /** @return whether the key was used */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false passes the key on to the activity's default handling.
        return false;
    }
}
