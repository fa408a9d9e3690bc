package com.garrotor.advert;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A part of the SDK that lives with it: {@link VerveAdSDK} starts it once and hands it the SDK's events.
 */
abstract class LifecycleComponent {

    /** Set by the component once it has started its work. */
    volatile boolean initialized;

    /**
     * Set only by start(). Unlike initialized, it says that start was called, not that the work is
     * running.
     */
    private volatile boolean started;

    /** Starts the component for the app. */
    final void start(@NonNull Application app) {
        // Set before onAppInit so that anything the component runs from there already sees
        // isStarted() true.
        started = true;
        onAppInit(app);
    }

    boolean isStarted() {
        return started;
    }

    /** The app is there: start the component's work. */
    abstract void onAppInit(Application app);

    /** The work could not start in this context: stop it and drop what it scheduled. */
    abstract void onStop(@Nullable Context ctx);

    /** The app gave the partner keyword. */
    abstract void onPartnerKeyword(String keyword);

    /** The server switched the SDK on (true) or off. */
    abstract void onEnabledChanged(boolean enabled);

    /** Refresh now. */
    public abstract void onRefresh();

    /** A session timestamp. */
    public abstract void onTimestamp(long timestamp);
}
