package com.weather.pangea.animation;

import android.os.Handler;
import android.os.Looper;

import com.weather.pangea.event.AnimationStartedEvent;
import com.weather.pangea.event.AnimationStoppedEvent;
import com.weather.pangea.event.FrameChangingEvent;
import com.weather.pangea.event.TimeChangedEvent;
import com.weather.pangea.internal.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.jcip.annotations.NotThreadSafe;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays a map's frames in a loop on the main thread. Moving to a frame posts a
 * {@link FrameChangingEvent} (the frame, and the one after it to fetch ahead) and then a sticky
 * {@link TimeChangedEvent} with the frame's time; playing moves to the next frame every play rate
 * and starting and stopping post {@link AnimationStartedEvent} and {@link AnimationStoppedEvent}.
 * All calls come from the main thread.
 */
@NotThreadSafe
public class Animator {
    /**
     * How long a frame is shown when no other rate is set, in milliseconds.
     */
    public static final long DEFAULT_PLAY_RATE = 500;

    private final EventBus eventBus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // From no frame (-1) the first step shows frame 0, and from the last frame it wraps to
            // 0. The list is never empty here, because setFrameTimes stops playing when it becomes
            // empty.
            setCurrentFrame((currentFrame + 1) % frames.size());
            // Re-posts itself until stop() removes it. The delay is read on each step, so a new
            // play rate takes effect from the next frame.
            handler.postDelayed(this, playRate);
        }
    };

    private List<FrameData> frames = Collections.emptyList();
    private int currentFrame = -1;
    private long playRate = DEFAULT_PLAY_RATE;
    private boolean playing;

    /**
     * @param eventBus the map's event bus the frame and time events are posted on
     */
    public Animator(EventBus eventBus) {
        this.eventBus = Preconditions.checkNotNull(eventBus, "eventBus cannot be null");
    }

    /**
     * Sets the times of the frames; a playing animation stops when there are none left. The current
     * frame keeps its index while there are enough frames.
     *
     * @param times the frame times, in the order played
     */
    public void setFrameTimes(List<Long> times) {
        final List<FrameData> newFrames = new ArrayList<>(times.size());
        for (Long time : times) {
            newFrames.add(new FrameData(time));
        }
        frames = Collections.unmodifiableList(newFrames);
        // Shrinking the list moves the current frame to the last one without posting a frame
        // change. With no frames it becomes -1.
        if (currentFrame >= frames.size()) {
            currentFrame = frames.size() - 1;
        }
        if (frames.isEmpty()) {
            stop();
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * @return the time between two frames' times in milliseconds (the mean over the frames), or 0
     * with fewer than two frames
     */
    public long getPeriodPerFrame() {
        if (frames.size() < 2) {
            return 0;
        }
        // For example, times 0, 600,000 and 1,800,000 give 1,800,000 / 2 = 900,000. The division
        // truncates, and descending times give a negative period.
        return (frames.get(frames.size() - 1).getTime() - frames.get(0).getTime()) / (frames.size() - 1);
    }

    /**
     * @return how long a frame is shown while playing, in milliseconds
     */
    public long getPlayRate() {
        return playRate;
    }

    public void setPlayRate(long playRate) {
        Preconditions.checkArgument(playRate > 0, "playRate must be positive, was %s", playRate);
        this.playRate = playRate;
    }

    /**
     * @return the index of the frame shown, or -1 before one is
     */
    public int getCurrentFrame() {
        return currentFrame;
    }

    /**
     * Moves to the frame: posts the frame change (with the frame after it, wrapping to the first)
     * and the frame's time.
     */
    public void setCurrentFrame(int index) {
        Preconditions.checkArgument(index >= 0 && index < frames.size(), "no frame %s of %s", index, frames.size());
        currentFrame = index;
        final FrameData frame = frames.get(index);
        // A single frame has no other frame to fetch ahead.
        @Nullable final FrameData next = frames.size() > 1 ? frames.get((index + 1) % frames.size()) : null;
        eventBus.post(new FrameChangingEvent(frame, next));
        // Sticky, so a subscriber that registers later still receives the time shown.
        eventBus.postSticky(new TimeChangedEvent(frame.getTime()));
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Starts moving to the next frame every play rate, from the frame shown.
     */
    public void play() {
        // Without this guard a second play would start a second step chain and double the speed.
        if (playing || frames.isEmpty()) {
            return;
        }
        playing = true;
        eventBus.post(new AnimationStartedEvent());
        // The first move comes one play rate after play, so the frame shown stays for a full rate.
        handler.postDelayed(step, playRate);
    }

    public void stop() {
        if (!playing) {
            return;
        }
        playing = false;
        handler.removeCallbacks(step);
        eventBus.post(new AnimationStoppedEvent());
    }
}
