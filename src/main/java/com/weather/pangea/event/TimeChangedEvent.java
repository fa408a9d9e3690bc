/*
 * Carries the map's new time as a long, stored as given without any checks.
 */
package com.weather.pangea.event;

import net.jcip.annotations.Immutable;

/**
 * The map's time has changed.
 */
@Immutable
public class TimeChangedEvent {
    private final long time;

    public TimeChangedEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
