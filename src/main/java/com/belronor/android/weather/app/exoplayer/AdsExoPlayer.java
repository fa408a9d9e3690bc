/*
 * Connects the IMA SDK's video ad player interface to an ExoPlayer shown in a PlayerView. init
 * must run first: it creates the player at the stored volume, binds it to the view, and sends an
 * ads request whose display container names this object as the player, so the SDK can later call
 * loadAd and playAd. loadAd prepares the ad media from its URL. The player's state changes become
 * the callback's buffering, play, resume, pause and end events, and two flags keep each one to a
 * single report per change. After release, load and play do nothing.
 */
package com.belronor.android.weather.app.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.belronor.android.framework.log.ALog;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Plays the video ad of an ad tag in a player view: the IMA ads loader asks this player to load
 * and play the ad, which an ExoPlayer plays; its buffering, play, pause, resume, end and errors
 * are reported to the ad callback.
 */
public class AdsExoPlayer implements VideoAdPlayer {

    private static final String USER_AGENT = "AdsExoPlayer";

    private final Context mContext;
    private final String mAdTagUrl;
    private VideoAdPlayerCallback mAdCallback;
    private SimpleExoPlayer mPlayer;
    /**
     * Volume in percent, kept so that a player created later by init starts at the level set
     * before it; the player takes it as a factor from 0 to 1, so 50 becomes 0.5.
     */
    private int mVolume = 100;
    /**
     * mStarted and mPaused follow the current ad; loadAd resets both, so a new ad reports play
     * rather than resume.
     */
    private boolean mStarted;
    private boolean mPaused;

    public AdsExoPlayer(Context context, String url) {
        // Only the application context is kept, so this object holds no reference to the activity
        // that creates it.
        mContext = context.getApplicationContext();
        mAdTagUrl = url;
    }

    /**
     * Sets the callback that hears the ad's playback, or none.
     */
    public void setAdCallback(@Nullable VideoAdPlayerCallback callback) {
        mAdCallback = callback;
    }

    /**
     * Sets the ad's volume in percent: 0 plays it muted.
     */
    public void setVolume(int percentage) {
        mVolume = percentage;
        if (mPlayer != null) {
            mPlayer.setVolume(percentage / 100f);
        }
        if (mAdCallback != null) {
            mAdCallback.onVolumeChanged(percentage);
        }
    }

    /**
     * Creates the player showing in the view and requests the ad of the ad tag.
     */
    public void init(PlayerView playerView) {
        mPlayer = ExoPlayerFactory.newSimpleInstance(mContext);
        mPlayer.setVolume(mVolume / 100f);
        mPlayer.addListener(mPlayerListener);
        playerView.setPlayer(mPlayer);

        final ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
        final AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(playerView);
        adDisplayContainer.setPlayer(this);
        final AdsRequest request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(mAdTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        final AdsLoader adsLoader = sdkFactory.createAdsLoader(mContext);
        adsLoader.requestAds(request);
    }

    /**
     * Stops the ad and lets the player go.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void loadAd(String url) {
        if (mPlayer == null) {
            return;
        }
        mStarted = false;
        mPaused = false;
        // Each ad URL becomes an extractor media source read through the default data source with
        // this user agent; preparing it replaces any media the player had.
        mPlayer.prepare(new ExtractorMediaSource.Factory(new DefaultDataSourceFactory(mContext, USER_AGENT))
                .createMediaSource(Uri.parse(url)));
        // onLoaded is reported straight after prepare is called, before any media has buffered.
        if (mAdCallback != null) {
            mAdCallback.onLoaded();
        }
    }

    @Override
    public void playAd() {
        // Playback begins once the player is ready, and the listener then reports onPlay.
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    private final Player.EventListener mPlayerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The callback is read once so that every branch reports to the same one; with no
            // callback set, state changes return early and leave the flags untouched.
            final VideoAdPlayerCallback callback = mAdCallback;
            if (callback == null) {
                return;
            }
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    callback.onBuffering();
                    break;
                case Player.STATE_READY:
                    // Ready with play requested reports play the first time after loadAd, or
                    // resume after a pause; ready without play, once started and not yet paused,
                    // reports pause once. For example, play, pause, play gives onPlay, onPause,
                    // onResume.
                    if (playWhenReady && !mStarted) {
                        mStarted = true;
                        callback.onPlay();
                    } else if (playWhenReady && mPaused) {
                        mPaused = false;
                        callback.onResume();
                    } else if (!playWhenReady && mStarted && !mPaused) {
                        mPaused = true;
                        callback.onPause();
                    }
                    break;
                case Player.STATE_ENDED:
                    callback.onEnded();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // A playback error is logged with its message and reported as an ad error; the player
            // itself is left as it is.
            ALog.e.tagMsg(AdsExoPlayer.this, "video ad failed: ", error.getMessage());
            if (mAdCallback != null) {
                mAdCallback.onError();
            }
        }
    };
}
