package com.weather.pangea.event;

import com.weather.pangea.animation.FrameData;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.Immutable;

/**
 * The animation moves to a new frame; the frame after it (null at the end of the animation) can be
 * fetched ahead.
 */
@Immutable
public class FrameChangingEvent {
    private final FrameData newFrame;
    @Nullable private final FrameData nextFrame;

    public FrameChangingEvent(FrameData newFrame, @Nullable FrameData nextFrame) {
        this.newFrame = newFrame;
        this.nextFrame = nextFrame;
    }

    public FrameData getNewFrame() {
        return newFrame;
    }

    /**
     * Null when the new frame is the last of the animation, so callers must check before fetching
     * ahead.
     */
    @CheckForNull
    public FrameData getNextFrame() {
        return nextFrame;
    }
}
