/*
 * Stand-in for ExoPlayer's player view (com.google.android.exoplayer2.ui.PlayerView; ExoPlayer is not served here):
 * a plain FrameLayout. It draws no video.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * The view a player shows its video in.
 */
public class PlayerView extends FrameLayout {

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This stub ignores the player and attaches none.
     */
    public void setPlayer(Player player) {
    }
}
