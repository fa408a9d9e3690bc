package com.weather.pangea.layer.internal;

import android.support.annotation.RestrictTo;

import com.weather.pangea.event.LayerLoadedEvent;
import com.weather.pangea.event.LayerLoadingEvent;
import com.weather.pangea.internal.Preconditions;
import com.weather.pangea.layer.Layer;
import com.weather.pangea.layer.LayerLoadingState;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * A self-contained holder class for state dealing with layer loading. It tracks the current
 * {@link LayerLoadingState} and the time it applies to, and posts {@link LayerLoadingEvent} or
 * {@link LayerLoadedEvent} events for the associated {@link Layer} when the state changes.
 *
 * @see Layer
 * @see LayerLoadingState
 */
@NotThreadSafe
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class LayerLoadingStateHolder {
    private final EventBus eventBus;
    private final Layer layer;
    /**
     * This starts as LOADED, so an initial LOADED state posts no event.
     */
    private LayerLoadingState currentState = LayerLoadingState.LOADED;
    /**
     * -1 means no load time has been set, so updates for time -1 would still match.
     */
    private long loadTime = -1;

    /**
     * Constructs a new {@link LayerLoadingStateHolder} instance that will post events on the
     * given {@link EventBus}.
     * @param layer the layer to associate this instance with
     * @param eventBus the event bus instance to use for posting state change updates
     */
    public LayerLoadingStateHolder(final Layer layer, final EventBus eventBus) {
        this.layer = Preconditions.checkNotNull(layer, "layer cannot be null");
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
    }

    /**
     * Sets the time associated with the state and the state itself.
     *
     * @param timeMillis the time to use
     * @param state the state as of the given time.
     */
    public void setLoadTime(final long timeMillis, final LayerLoadingState state) {
        loadTime = timeMillis;
        // The load time changes even if the state stays the same; events fire only on a change of
        // state.
        setCurrentState(state);
    }

    /**
     * Updates the current state if the given time matches the load time, otherwise ignores it.
     *
     * @param timeMillis time of the event
     * @param state the state that has been triggered.
     */
    public void updateStatusForTime(final long timeMillis, final LayerLoadingState state) {
        // Updates for any older or other time are dropped, so late results cannot change the
        // state.
        if (timeMillis == loadTime) {
            setCurrentState(state);
        }
    }

    /**
     * Retrieves the time the loading state is associated with.
     * @return the load time, or -1 if it has never been set.
     */
    public long getLoadTime() {
        return loadTime;
    }

    /**
     * Retrieves the current state this holder holds.
     * @return the state this holder holds.
     */
    public LayerLoadingState getCurrentState() {
        return currentState;
    }

    private void setCurrentState(LayerLoadingState newState) {
        // Repeating the same state posts nothing, so each event marks a real transition.
        if (currentState != newState) {
            currentState = newState;
            switch (newState) {
                case LOADING:
                    eventBus.post(new LayerLoadingEvent(layer));
                    break;
                case LOADED:
                    eventBus.post(new LayerLoadedEvent(layer));
                    break;
                // States other than LOADING and LOADED are still stored but post no event.
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return "LayerLoadingStateHolder{" +
            "currentState=" + currentState +
            ", loadTime=" + loadTime +
            '}';
    }
}
