/*
 * Stand-in for ExoPlayer's player (com.google.android.exoplayer2.SimpleExoPlayer; ExoPlayer is not served here):
 * plays nothing. Prepared, it buffers and then is ready; asked to play while ready, it plays and reports the end of
 * the media a second later. Its listeners hear each state change on the main looper.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player of one media source.
 */
public class SimpleExoPlayer implements Player {

    /** How long each media plays. */
    private static final long MEDIA_DURATION_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Prepares the media: the player buffers it, then is ready.
     */
    public void prepare(MediaSource mediaSource) {
        // This stub is ready on the next main-looper turn without reading any media.
        setState(STATE_BUFFERING);
        handler.post(() -> {
            if (playbackState == STATE_BUFFERING) {
                setState(STATE_READY);
                endWhenPlaying();
            }
        });
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        setState(playbackState);
        endWhenPlaying();
    }

    public void setVolume(float volume) {
        // The volume is kept but changes nothing, since nothing plays.
        this.volume = volume;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void endWhenPlaying() {
        if (playWhenReady && playbackState == STATE_READY) {
            handler.postDelayed(() -> {
                if (playWhenReady && playbackState == STATE_READY) {
                    setState(STATE_ENDED);
                }
            }, MEDIA_DURATION_MS);
        }
    }

    private void setState(int state) {
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
