package com.weather.pangea.animation;

import net.jcip.annotations.Immutable;

/**
 * One frame of an animation: the time it shows.
 */
@Immutable
public class FrameData {
    /**
     * Immutable, so one frame can be shared by the list and the events posted about it.
     */
    private final long time;

    public FrameData(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "FrameData{time=" + time + '}';
    }
}
