package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Applies the orientation properties an MRAID creative sets ({@code mraid.setOrientationProperties}) to the
 * activity that shows it, now and whenever the creative changes them.
 */
public class MraidOrientationHandler implements OrientationHandler {
    private final Activity activity;
    private final MraidBridge bridge;

    public MraidOrientationHandler(Activity activity, MraidBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        // The handler registers itself on the bridge and replaces any earlier one, so only the
        // handler built last gets the calls.
        bridge.setOrientationHandler(this);
    }

    @Override
    public void applyOrientation() {
        String force = bridge.getForceOrientation();
        int orientation;
        // A forced orientation wins over allowOrientationChange. Any other value, "none" included,
        // lets the allow flag decide.
        if ("portrait".equals(force)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(force)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            // LOCKED keeps the current orientation. UNSPECIFIED lets the system rotate freely.
            orientation = bridge.isOrientationChangeAllowed()
                    ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        activity.setRequestedOrientation(orientation);
    }
}
