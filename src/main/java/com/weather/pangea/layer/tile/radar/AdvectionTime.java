package com.weather.pangea.layer.tile.radar;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * What a radar advection layer shows for a time: the exact time, the loaded radar frame at or
 * before it and the loaded frame after that the radar is advected towards; -1 for a frame there is
 * none of.
 */
@Immutable
public class AdvectionTime {
    /**
     * -1 marks a frame there is none of; the exact time is always set.
     */
    private final long beforeTime;
    private final long exactTime;
    private final long nextTime;

    AdvectionTime(long beforeTime, long exactTime, long nextTime) {
        this.beforeTime = beforeTime;
        this.exactTime = exactTime;
        this.nextTime = nextTime;
    }

    /**
     * @return true if the frame of the exact time is loaded
     */
    public boolean hasSomethingToShow() {
        // The before frame is the only one checked; a next frame without one is not enough.
        return beforeTime != -1;
    }

    public long getBeforeTime() {
        return beforeTime;
    }

    public long getExactTime() {
        return exactTime;
    }

    public long getNextTime() {
        return nextTime;
    }

    /**
     * @return the frames drawn: the frame before and, if there is one, the next frame
     */
    public List<Long> getTimesInRendering() {
        // At most two frames, so the list is sized for them.
        final List<Long> times = new ArrayList<>(2);
        if (beforeTime != -1) {
            // The before frame comes first, so index 0 is the frame advected from.
            times.add(beforeTime);
        }
        if (nextTime != -1) {
            times.add(nextTime);
        }
        return times;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AdvectionTime that = (AdvectionTime) o;
        // All three times take part, so a change in any of them makes a new value.
        return beforeTime == that.beforeTime && exactTime == that.exactTime && nextTime == that.nextTime;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Long.valueOf(beforeTime).hashCode() + Long.valueOf(exactTime).hashCode())
            + Long.valueOf(nextTime).hashCode();
    }

    @Override
    public String toString() {
        return "AdvectionTime{before=" + beforeTime + ", exact=" + exactTime + ", next=" + nextTime + '}';
    }
}
