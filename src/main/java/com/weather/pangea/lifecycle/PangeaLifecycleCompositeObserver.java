package com.weather.pangea.lifecycle;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.annotation.RestrictTo;

import com.weather.pangea.internal.Preconditions;

import java.util.Collection;
import java.util.HashSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Composite implementation of the lifecycle observer that act as one lifecycle observer for a Map.
 */
@NotThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class PangeaLifecycleCompositeObserver implements LifecycleObserver, PangeaLifecycleObserver {
    /**
     * Backed by a HashSet, so attaching the same observer twice keeps one entry and the fan-out
     * calls have no defined order.
     */
    private final Collection<PangeaLifecycleObserver> observers = new HashSet<>();

    public PangeaLifecycleCompositeObserver() {
    }

    /**
     * Forwarded on the platform ON_CREATE event, so the names start/resume/pause/destroy map to
     * create/start/stop/destroy rather than to the same-named events.
     */
    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void start() {
        // Iterating the set directly means an observer that attaches or detaches observers from
        // inside a callback changes the set mid-loop.
        for (PangeaLifecycleObserver observer : observers) {
            observer.start();
        }
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void resume() {
        for (PangeaLifecycleObserver observer : observers) {
            observer.resume();
        }
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void pause() {
        for (PangeaLifecycleObserver observer : observers) {
            observer.pause();
        }
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        for (PangeaLifecycleObserver observer : observers) {
            observer.destroy();
        }
    }

    /**
     * Attach another lifecycle observer to this composite.
     *
     * @param observer
     *     observer that will be attached to this composite.
     */
    public void attachObserver(PangeaLifecycleObserver observer) {
        observers.add(Preconditions.checkNotNull(observer, "observer can not be null"));
    }

    /**
     * Detach a lifecycle observer.
     *
     * @param observer
     *     observer to detach.
     */
    public void detachObserver(PangeaLifecycleObserver observer) {
        // Detaching an observer that was never attached, or null, leaves the set unchanged.
        observers.remove(observer);
    }
}
