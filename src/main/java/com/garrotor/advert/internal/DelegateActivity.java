/*
 * Runs an ActivityDelegate whose class name arrives in the launching intent, creating it by
 * reflection in onCreate and passing on its lifecycle callbacks and key presses. intentFor builds
 * that intent. Every later callback calls the delegate field, so onCreate must set it first, even
 * when creation fails. On each resume the delegate's orientation handler, if it gives one, is
 * applied again.
 */
package com.garrotor.advert.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garrotor.advert.VerveLog;

/**
 * The SDK's activity: it runs the {@link ActivityDelegate} its intent names (as for the interstitial).
 */
public class DelegateActivity extends Activity {
    private static final String EXTRA_DELEGATE = "com.garrotor.advert.delegate";

    private ActivityDelegate delegate;

    /** The intent that shows the delegate's screen. */
    public static Intent intentFor(Context context, Class<? extends ActivityDelegate> delegate) {
        return new Intent(context, DelegateActivity.class).putExtra(EXTRA_DELEGATE, delegate.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extra (null name), an unknown class, a class that is not an
            // ActivityDelegate or one without a public no-argument constructor all land in the
            // catch.
            delegate = (ActivityDelegate) Class.forName(getIntent().getStringExtra(EXTRA_DELEGATE)).newInstance();
        } catch (Exception e) {
            VerveLog.error("No screen to show: " + e);
            // A do-nothing delegate is kept so the callbacks that still run before finish takes
            // effect have a non-null target.
            delegate = new ActivityDelegate();
            finish();
        }
        delegate.attach(this);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
        // Applied after the delegate has resumed, so the content's requested orientation is
        // restored each time the screen comes back.
        OrientationHandler orientation = delegate.getOrientationHandler();
        if (orientation != null) {
            orientation.applyOrientation();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the delegate leaves unused go on to Activity's default handling, such as back
        // closing the screen.
        return delegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
