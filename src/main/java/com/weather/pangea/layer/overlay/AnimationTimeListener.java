package com.weather.pangea.layer.overlay;

import com.weather.pangea.animation.FrameData;
import com.weather.pangea.event.AnimationStoppedEvent;
import com.weather.pangea.event.FrameChangingEvent;
import com.weather.pangea.event.TimeChangedEvent;
import com.weather.pangea.internal.Preconditions;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles {@link TimeChangedEvent}s and {@link FrameChangingEvent}s
 * Public (not its constructor) so that EventBus may call its subscriber methods on a JVM too.
 */
@NotThreadSafe
public class AnimationTimeListener {

    private final OnTimeChangeListener changeListener;
    /**
     * -1 means no time has been received yet.
     */
    private long loadingTime = -1L;
    private long currentTime = -1L;
    @Nullable
    private Long prefetchTime;

    /**
     * Creates a new AnimationTimeListener
     *
     * @param changeListener The listener to call when a new time is detected; may not be null
     */
    AnimationTimeListener(OnTimeChangeListener changeListener) {
        this.changeListener = Preconditions.checkNotNull(changeListener, "changeListener cannot be null");
    }

    long getCurrentTime() {
        return currentTime;
    }

    long getLoadingTime() {
        return loadingTime;
    }

    @CheckForNull
    Long getPrefetchTime() {
        return prefetchTime;
    }

    /**
     * Sticky, so a listener registered after the last time change still receives the current time
     * at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onTimeChanged(TimeChangedEvent event) {
        currentTime = event.getTime();
        // A direct time change resets loading to the current time, ending any frame preload.
        loadingTime = currentTime;
        changeListener.onTimeChange();
    }

    @Subscribe
    public void onFrameChanging(FrameChangingEvent event) {
        // During animation only the loading and prefetch times move; currentTime stays at the last
        // TimeChangedEvent.
        loadingTime = event.getNewFrame().getTime();
        FrameData frameData = event.getNextFrame();
        // Null when there is no next frame, which turns prefetching off.
        prefetchTime = frameData == null ? null : frameData.getTime();
        changeListener.onTimeChange();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnimationStopped(AnimationStoppedEvent event) {
        prefetchTime = null;
        // Triggers a reload only when an animation frame left loading ahead of the current time;
        // otherwise nothing changed.
        if (loadingTime != currentTime) {
            loadingTime = currentTime;
            changeListener.onTimeChange();
        }
    }

    @Override
    public String toString() {
        return "AnimationTimeListener{" +
                "currentTime=" + currentTime +
                ", loadingTime=" + loadingTime +
                ", prefetchTime=" + prefetchTime +
                '}';
    }

    /**
     * Interface for something that can listen for time changes
     */
    interface OnTimeChangeListener {

        void onTimeChange();

    }

}
