/*
 * Displays a weather map screen whose raster layer can be stepped through in time or looped, with
 * a time slider, a layer settings panel, quick-pick shortcuts, a full-screen toggle and an
 * optional video ad. Map callbacks inherited from the base fragment drive the slider: frame
 * changes move the thumb and popup time, loop-time changes reposition the Now marker and decide
 * whether the slider row is shown, and layer or mode changes reapply the stored past/future
 * choice. User input flows the other way, through the shared raster layer settings (play, Now,
 * dragging) and the quick-pick settings (taps, drags, clears). onCreateView wires the views in a
 * fixed order because later steps read views found by earlier ones. Several layout methods
 * recompute margins, paddings and visibility from shared flags for theme, orientation, full-screen
 * mode, open settings panel and looping availability.
 */
package com.belronor.android.weather.ui.fragment.mapfragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.annotation.AnimRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.advertising.WSIAppAdvertisingSettings;
import com.belronor.android.framework.app.settings.location.CurrentLocationChangeListener;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.ui.PageConfiguration;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.AppRootView;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.log.ALog;
import com.belronor.android.framework.map.quickpicks.QuickPick;
import com.belronor.android.framework.map.quickpicks.WSIMapQuickPicksSettings;
import com.belronor.android.framework.utils.DataUtils;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.SystemUtils;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.framework.utils.WSIAppConstants;
import com.belronor.android.weather.R;
import com.belronor.android.weather.app.exoplayer.AdsExoPlayer;
import com.belronor.android.weather.ui.fragment.layerfragments.MapSettingsPagerAdapter;
import com.belronor.android.weather.ui.fragment.layerfragments.MapTypesPageFragment;
import com.belronor.android.weather.ui.widget.QuickPicksBaseView;
import com.belronor.android.weather.ui.widget.QuickPicksEditView;
import com.belronor.android.weather.ui.widget.QuickPicksView;
import com.belronor.android.weather.ui.widget.WeatherSeekBar;
import com.belronor.mapsdk.log.MLog;
import com.belronor.mapsdk.map.GeoDataType;
import com.belronor.mapsdk.map.WSIMapCalloutInfo;
import com.belronor.mapsdk.map.WSIMapImpl;
import com.belronor.mapsdk.map.WSIMapRasterLayer;
import com.belronor.mapsdk.map.WSIMapRasterLayerDataDisplayMode;
import com.belronor.mapsdk.map.WSIMapRasterLayerTimeDisplayMode;
import com.belronor.mapsdk.map.WSIMapView;
import com.belronor.mapsdk.map.WSIRasterLayerLoopTimes;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.LayerTimeDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;
import com.belronor.wxlib.utils.DateTimeHelper;
import com.belronor.wxlib.utils.TimeZoneMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public class WSIMapPageFragment extends WSIMapBaseFragment implements CurrentLocationChangeListener {

    /**
     * Bundle key under which the classic full-screen listener passes the new full-screen flag when
     * it asks the navigator for the map destination.
     */
    public static final String FULLSCREEN_MODE_PARAM = "fullscreen_mode";
    /**
     * Milliseconds the time popup stays up after its last update before fadeOutAction hides it;
     * every popup update restarts this delay.
     */
    private static final int TIME_FADEOUT_POP_UP = 3000;

    /**
     * Formats the time shown in the slider popup. It is built in onAttach and given the current
     * location's time zone by initTimeTileFormatterZone, so it must exist before onCreateView
     * runs.
     */
    private SimpleDateFormat mCurrentTileTimeFormatter;
    private ImageView mapSettingsButton;

    private View pastFutureBtn;

    /**
     * Which part of a layer's time range the loop covers. The chosen value is stored in
     * preferences under LOOP_MODE_KEY, and setTimeDisplayMode maps it to the map's time display
     * mode, falling back when the current layer lacks past or future data.
     */
    enum PastFutureLoopMode {
        PAST, FUTURE, PAST_FUTURE;

        /**
         * Cycles PAST, FUTURE, PAST_FUTURE and back to PAST; the past/future button advances the
         * stored mode by one step per tap.
         */
        public PastFutureLoopMode next() {
            switch (this) {
                case PAST:
                    return FUTURE;
                case FUTURE:
                    return PAST_FUTURE;
                default:
                    return PAST;
            }
        }

        @DrawableRes
        public int image() {
            switch (this) {
                case PAST:
                    return R.drawable.loop_past;
                case FUTURE:
                    return R.drawable.loop_future;
                default:
                    return R.drawable.loop_past_future;
            }
        }
    }

    /**
     * True while the layer settings panel is shown. The settings button's click handler flips it
     * after starting its animations, and the button margin, legend padding, popup and quick-pick
     * visibility all read it, so they must be rerun after it changes.
     */
    boolean isMapSettingsOpen = false;
    private ConstraintLayout seekBarConstraintLayout;
    private View seekBarBackground;
    private TextView nowLabel;
    private FrameLayout nowLabelPoint;
    private CheckBox playBtn;
    /**
     * Quick picks keyed by slot position rather than packed in order, so a slot can be empty; the
     * same instance is filled from settings, edited by drag and clear, and shown by both
     * quick-pick views.
     */
    private SparseArray<QuickPick> quickPicks;
    private WeatherSeekBar seekBar;
    private TextView textViewPopUp;
    private ImageView popUpCarrotDown;
    private ImageView fullScreenButton;

    private QuickPicksView quickPicksView;
    private QuickPicksEditView quickPicksEditView;
    private LinearLayout quickPickEditDropContainer;
    private ConstraintSet mapSettingsButtonConstraintSet;
    private ConstraintLayout mapSettingsConstraintLayout;

    /**
     * Whether the current layer can loop, read from the layer settings in initLayerMode; it shows
     * or hides the whole slider row and shifts the settings button margin and legend padding.
     */
    private boolean isLoopingAvailable;
    /**
     * Hash of the loop times last used to place the thumb and Now marker; zero forces the next
     * frame change to be treated as a new loop.
     */
    private long prevLoopHash = 0;

    private View layerTopShadowView;
    private View layerTopShadowViewClassic;
    private View layerContainer;

    /**
     * Height of the app's top control bar captured in onCreateView; getHeight returns 0 if the
     * holder has not been laid out yet. Used as the map's top offset in the CAROUSEL and CLASSIC
     * themes.
     */
    private int topControlBarHeight;
    /**
     * Baselines for the looping network log, shared by every instance because they are static;
     * debugLoopingStart resets both when the data display mode changes.
     */
    private static long prevStartMilli = System.currentTimeMillis();
    private static long prevRcvBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());

    /**
     * Set when the active layer changes and cleared after the first loop times with a positive
     * start arrive, so the jump to the current time happens once per layer.
     */
    private boolean newLayer = true;
    /**
     * Marks that the quick-pick list was edited so updateQPItems rebuilds the quick-pick bar; the
     * edit listeners set it and the rebuild clears it.
     */
    private boolean wasQuickPicksChanged = false;

    private AdsExoPlayer adsExoPlayer;
    private PlayerView simpleExoPlayerView;
    /**
     * Constraint sets for the video ad holder: the portrait one is cloned from the inflated layout
     * and the landscape one from a separate layout, and setVideoAdPlayerGravity applies whichever
     * matches the orientation.
     */
    private final ConstraintSet mapConstraintSetPortrait = new ConstraintSet();
    private final ConstraintSet mapConstraintSetLandscape = new ConstraintSet();
    private ConstraintLayout mapAdConstraintLayout;
    /**
     * Preference key for the stored PastFutureLoopMode name.
     */
    final String LOOP_MODE_KEY = "PastFuture";

    private MapSettingsPagerAdapter mapSettingsPagerAdapter;

    /**
     * Shows the ad player view when an ad plays and slides it out to the right while fading it
     * when the ad ends or fails, then restores its position and opacity so the next ad appears in
     * the same place.
     */
    private final VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {

        // X of the player view when an exit animation starts, put back by finish.
        private float mStartPosition;
        // Parent's right edge captured on play; the exit animation targets twice this value, for
        // example x = 2160 for a parent whose right edge is 1080, moving the view past the
        // parent's right edge.
        private float animationPosition;

        private final int ANIMATION_DURATION = 600;
        private final int ANIMATION_DELAY = 200;

        // Shared by both exit animations; ending and cancelling both reset the view.
        final ViewPropertyAnimatorListener animatorListener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
            }

            @Override
            public void onAnimationEnd(View view) {
                finish();
            }

            @Override
            public void onAnimationCancel(View view) {
                finish();
            }

            private void finish() {
                // Return to the previous desired state.
                simpleExoPlayerView.setVisibility(View.GONE);
                // Opacity and x are reset while the view is hidden so the next onPlay shows it at
                // full opacity at its original spot.
                simpleExoPlayerView.setAlpha(1);
                simpleExoPlayerView.setX(mStartPosition);
            }
        };

        @Override
        public void onLoaded() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPlay() {
            // The parent edge is sampled only when the view goes from hidden to visible, so a play
            // event on an already visible view keeps the earlier value.
            if (simpleExoPlayerView.getVisibility() != View.VISIBLE) {
                simpleExoPlayerView.setVisibility(View.VISIBLE);
                animationPosition = ((View) simpleExoPlayerView.getParent()).getRight();
            }
        }

        @Override
        public void onVolumeChanged(int percentage) {

        }

        @Override
        public void onPause() {
        }

        @Override
        public void onEnded() {
            // Moving out view and hides.
            mStartPosition = simpleExoPlayerView.getX();

            // Waits 200 ms, then over 600 ms fades to transparent and moves to twice the parent's
            // right edge; the listener then hides the view and restores it.
            ViewCompat.animate(simpleExoPlayerView)
                    .setDuration(ANIMATION_DURATION)
                    .alpha(0f)
                    .x(animationPosition * 2)
                    .setListener(animatorListener)
                    .setStartDelay(ANIMATION_DELAY)
                    .start();
        }

        @Override
        public void onBuffering() {

        }

        @Override
        public void onError() {
            // Removing view and changing state for video ad.
            ALog.e.tagMsg(this, "VideoAdPlayerCallback onError");
            // Same exit as onEnded, so a failed ad leaves the screen the same way and the view is
            // reset for the next one.
            mStartPosition = simpleExoPlayerView.getX();

            ViewCompat.animate(simpleExoPlayerView)
                    .setDuration(ANIMATION_DURATION)
                    .alpha(0f)
                    .x(animationPosition * 2)
                    .setListener(animatorListener)
                    .setStartDelay(ANIMATION_DELAY)
                    .start();
        }
    };

    /**
     * Callback for
     * <ul>play/pause layer button</ul>
     * <ul>loop/still image switcher layer button</ul>
     */
    @Override
    public void onActiveRasterLayerTilesFrameChanged(final int frameIndex, final int frameCount,
                                                     final long frameTime, @Nullable final WSIRasterLayerLoopTimes loopTimes) {
        // Without loop times the thumb cannot be placed, but overlay visibility below is still
        // refreshed for this frame.
        if (loopTimes != null) {
            // This formatter only feeds the memory log line below.
            final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE hh:mm Z");

            MLog.d.memory(this, getContext(), "frame changed idx=", frameIndex, " frameCnt=", frameCount,
                    " frameTm=", dateFormatter.format(frameTime));
            // Moves the thumb to this frame's time and updates the popup text.
            setWeatherSeekBarProgress(frameTime, loopTimes);
        }

        mapView.getWSIMap().updateMapOverlaysVisibility(mapView);
    }

    /**
     * User may change the layer data display mode in different ways: Map Layer's bar play button, settings etc.
     * In any case the Map must go into the most recent frame.
     */
    private void setFrameToNowTime() {
        // Clearing the loop hash makes the next frame change count as a new loop, so
        // setWeatherSeekBarProgress repositions the thumb and Now marker even in static mode.
        prevLoopHash = 0;
        // Asks the map for the frame at the current clock time.
        wsiMap.setActiveRasterLayerTilesTime(System.currentTimeMillis());

        if (seekBar != null) {
            // PAST puts the thumb at its maximum and FUTURE at zero; PAST_FUTURE has no case, so
            // its thumb is left for the next frame-change callback, which sees the cleared loop
            // hash.
            switch (getPastFutureMode()) {
                case PAST:
                    seekBar.setProgress(seekBar.getMax());
                    break;
                case FUTURE:
                    seekBar.setProgress(0);
                    break;
            }
        }
    }

    private void debugLoopingStart() {
        // Resets the static baselines so the looping log measures elapsed time and received bytes
        // from this mode change on.
        prevStartMilli = System.currentTimeMillis();
        prevRcvBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
    }

    private void debugLooping(int cycle) {

        long currMilli = System.currentTimeMillis();

        com.weather.pangea.animation.Animator pangeaLoopAnimator = ((WSIMapImpl) wsiMap).getLoopAnimator();

        if (cycle == 0) {
            long currRcvBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            long netRcvBytes = currRcvBytes - prevRcvBytes;

            Log.d("TWC", "Loop delta=" + (currMilli - prevStartMilli) + " #Frames=" + pangeaLoopAnimator.getFrameCount() + " PeriodMin=" + pangeaLoopAnimator
                    .getPeriodPerFrame() / (1000 * 60) + " PlayRateMilli=" +
                    pangeaLoopAnimator.getPlayRate() + " NetRcvBytes=" + netRcvBytes);

            prevStartMilli = currMilli;
            prevRcvBytes = currRcvBytes;
        }
    }

    /**
     * User may set the layer data display mode in different ways: Map Layer's bar play button, settings etc.
     */
    @Override
    public void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode currentLayerDataDisplayMode) {
        debugLoopingStart();

        super.onActiveRasterLayerDataDisplayModeChanged(currentLayerDataDisplayMode);
        // Syncs the play checkbox with the new mode. CompoundButton only fires its listener when
        // the checked state actually changes, so a box that already matches does not set the mode
        // again.
        updatePlayWeatherButton();
        mapView.getWSIMap().updateMapOverlaysVisibility(mapView);
    }

    @Override
    public void onActiveRasterLayerTimeDisplayModeChanged(final WSIMapRasterLayerTimeDisplayMode mode) {
        super.onActiveRasterLayerTimeDisplayModeChanged(mode);
        // After the base class records the new mode, the stored past/future choice is revalidated
        // and applied, then the map jumps to the current time.
        setTimeDisplayMode(getPastFutureMode());
        setFrameToNowTime();
    }

    @Override
    public void onActveRasterLayerLoopTimesChanged(final WSIRasterLayerLoopTimes loopTimes) {
        // Loop times whose start is zero or negative are ignored entirely, leaving slider
        // visibility and the current frame as they were.
        if (loopTimes.startMilli > 0) {
            initLayerMode(loopTimes);
            // Only the first usable loop times after a layer change jump to now; later updates for
            // the same layer keep the frame the user chose.
            if (newLayer) {
                setFrameToNowTime();
                newLayer = false;
            }
        }
    }

    @Override
    public void onActiveRasterLayerChanged(WSIMapRasterLayer layer) {
        // The new layer may support only past or only future data, so the stored mode is
        // revalidated against it before jumping to now; newLayer makes the later loop-times
        // callback jump again once usable times arrive.
        setTimeDisplayMode(getPastFutureMode());
        setFrameToNowTime();
        newLayer = true;
    }

    @Override
    public void onDismissGeoCalloutView(View calloutView, Object miscData) {
        super.onDismissGeoCalloutView(calloutView, miscData);
        // Restores the quick picks and settings button that were faded when the callout opened.
        forceFadeQuickPicks(false);
    }

    @Override
    public View onOpenGeoCalloutView(WSIMapView mapView, ArrayList<WSIMapCalloutInfo> calloutInfo, Object miscData) {
        // Only the first callout entry's type is checked; lightning and unknown callouts leave the
        // quick picks visible, any other type fades them until the callout is dismissed.
        final boolean calloutInfoValid = calloutInfo != null && !calloutInfo.isEmpty();
        if (calloutInfoValid) {
            GeoDataType geoDataType = calloutInfo.get(0).dataType;
            boolean isLightning = geoDataType == GeoDataType.LIGHTNING;
            boolean isUnknown = geoDataType == GeoDataType.UNKNOWN;
            if (!isLightning && !isUnknown) {
                forceFadeQuickPicks(true);
            }
        }

        return super.onOpenGeoCalloutView(mapView, calloutInfo, miscData);
    }

    @Override
    public void onMapReady(WSIMapView map) {
        super.onMapReady(map);
        // The settings button is shown once the map is ready; doStartFragment shows it again after
        // a stop.
        mapSettingsButton.setVisibility(View.VISIBLE);
        updateQPVisibility();
    }

    @Override
    public void onCurrentLocationChanged(WSILocation currLocation) {
        // Update timezone for time displaying
        initTimeTileFormatterZone();
    }

    @Override
    protected int getLayoutId() {
        // The classic theme uses its own layout; the other themes share one.
        return isClassic ? R.layout.fragment_map_classic : R.layout.fragment_map;
    }

    @NonNull
    @Override
    public Context getContext() {
        // Throws instead of returning null when the fragment is detached, which lets the many
        // helpers here call getContext without null checks.
        if (super.getContext() == null) {
            throw new IllegalStateException("missing context");
        }

        return super.getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Collect UI elements which we are going to have control over
        ViewGroup controlBarHolder = rootView.getControlBarHolder(AppRootView.CONTROL_BAR_TOP);
        // Read before any init step; zero when the holder is missing or not yet measured.
        topControlBarHeight = controlBarHolder != null ? controlBarHolder.getHeight() : 0;

        // Order matters: initMapSettingsButton must precede initLayerMode, whose margin update
        // applies the cloned constraint set; initQuickPicks fills quickPicks before
        // initQuickPicksEdit adds them; and initLayerMode needs the slider, quick-pick and
        // settings views found by the earlier steps.
        initMapSettingsButton(fragmentView);
        initVideoAds(fragmentView);
        // Uses the formatter created in onAttach.
        initTimeTileFormatterZone();
        initWeatherSeekbar(fragmentView);
        initQuickPicks(fragmentView);
        initQuickPicksEdit(fragmentView);
        initFullScreenButton(fragmentView);
        initSettingsTabs();
        initLayerMode(wsiMap.getRasterLoopTimes());
        updateStatusBarColor();

        setTimeDisplayMode(getPastFutureMode());

        return fragmentView;
    }

    private PastFutureLoopMode getPastFutureMode() {

        // PAST is the result both when nothing is stored and when the stored string is not a valid
        // constant, since valueOf throws for an unknown name and any exception here is swallowed.
        PastFutureLoopMode prevLoopMode = PastFutureLoopMode.PAST;

        try {
            prevLoopMode = PastFutureLoopMode.valueOf(getPreferences().getString(LOOP_MODE_KEY, PastFutureLoopMode.PAST.name()));
        } catch (Exception e) {
            // ignore
        }

        return prevLoopMode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // DateTimeHelper picks one of two time pattern resources for this context; the time zone
        // is set later by initTimeTileFormatterZone.
        mCurrentTileTimeFormatter = new SimpleDateFormat(DateTimeHelper.chooseFormat(R.string.daily_detailed_time_pattern_ipad,
                R.string.daily_detailed_time_pattern_h24, context));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches tab and page listeners so the old tab views stop receiving callbacks; the
        // pager's adapter is left for reuse by initSettingsTabs.
        removeSettingsTabs();
        // Nulled so doStartFragment and doStopFragment, which check these for null, skip them
        // while no view exists.
        playBtn = null;
        mapSettingsButton = null;
        // Leaving full screen through the button's own listener restores the hidden app chrome
        // before the view goes; it has to run before the button reference is cleared just below.
        if (isFullScreenMode && !isClassic) {
            fullScreenButton.callOnClick();
        }
        fullScreenButton = null;
        // Removes the thumb listener, a method reference bound to this fragment.
        seekBar.setOnThumbTouchListener(null);
        // The video ad's player plays in this view; a new view gets a new player.
        if (adsExoPlayer != null) {
            // The callback is cleared before release, detaching the exit animations from this
            // view's player.
            adsExoPlayer.setAdCallback(null);
            adsExoPlayer.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player again if one is still referenced when the fragment itself is
        // destroyed.
        if (adsExoPlayer != null) {
            adsExoPlayer.setAdCallback(null);
            adsExoPlayer.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes slider visibility, settings button margin and legend padding for the new
        // orientation.
        initLayerMode(wsiMap.getRasterLoopTimes());

        // The full-screen button is hidden in landscape; setVisibilityForFullScreenButton also
        // checks orientation and theme itself.
        setVisibilityForFullScreenButton(isLandscape ? View.GONE : View.VISIBLE);

        // Update constraint set for video content
        setVideoAdPlayerGravity();

        // Landscape only hides the classic shadow strip; portrait restores the app chrome
        // according to the full-screen flag.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (layerTopShadowViewClassic != null) {
                    // Hide the shadow layer in landscape mode
                    layerTopShadowViewClassic.setVisibility(View.GONE);
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                updateViewsVisibilityAccordingToFullScreenMode();
                break;
        }
    }

    @Override
    protected void doStartFragment() {
        super.doStartFragment();
        final WSIAppLocationsSettings appLocationsSettings =
                wsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        appLocationsSettings.registerCurrentLocationChangeListener(this, false);
        // The button is null between onDestroyView and the next onCreateView, so showing it and
        // updating quick picks is skipped then.
        if (mapSettingsButton != null) {
            mapSettingsButton.setVisibility(View.VISIBLE);
            updateQPVisibility();
        }
    }

    @Override
    protected void doStopFragment() {
        super.doStopFragment();
        final WSIAppLocationsSettings appLocationsSettings = wsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        // Stops receiving location changes while stopped, matching the registration in
        // doStartFragment.
        appLocationsSettings.unregisterCurrentLocationChangeListener(this);
        // Unchecking the play box fires its listener, which sets the layer back to static, so the
        // loop stops while the fragment is stopped.
        if (playBtn != null) {
            playBtn.setChecked(false);
        }
        // The panel and its shadows are hidden outright without animation and isMapSettingsOpen is
        // reset below, so the panel reads as closed when the fragment starts again.
        layerTopShadowView.setVisibility(View.GONE);
        if (layerTopShadowViewClassic != null) {
            layerTopShadowViewClassic.setVisibility(View.GONE);
        }
        if (layerContainer != null) {
            layerContainer.setVisibility(View.GONE);
        }

        if (mapSettingsButton != null) {
            mapSettingsButton.setVisibility(View.GONE);
            mapSettingsButton.clearAnimation();
        }
        if (quickPicksView != null) {
            quickPicksView.setVisibility(View.GONE);
        }
        if (quickPicksEditView != null) {
            quickPicksEditView.setVisibility(View.GONE);
        }
        isMapSettingsOpen = false;
    }

    /**
     * Updates views visibility according to fullscreen mode state
     */
    public void updateViewsVisibilityAccordingToFullScreenMode() {

        // Top chrome is hidden both in full-screen mode and in landscape.
        final int visibility = isFullScreenMode || isLandscape ? View.GONE : View.VISIBLE;

        // PHOTO and CAROUSEL hide the location bar and one ad holder, CLASSIC offsets the control
        // bar holder and hides the advertising top holder, and SCROLL hides the top holder, one ad
        // holder and the bottom tab bar.
        switch (wsiApp.getUITheme()) {
            case CAROUSEL:
            case PHOTO:
                Ui.viewById(rootView, R.id.location_bar_holder).setVisibility(visibility);
                setVisibilityForTopOrBottomAd(visibility);
                break;
            case CLASSIC:
                final View advertisingRootViewTopHolder =
                        Ui.viewById(rootView, R.id.application_root_view_controlbar_top_holder);
                final ViewGroup.MarginLayoutParams marginParams =
                        new ViewGroup.MarginLayoutParams(advertisingRootViewTopHolder.getLayoutParams());

                // In full screen the top holder is pushed down by the status bar height so it
                // clears the status bar; otherwise it sits at the top.
                marginParams.setMargins(0, isFullScreenMode ? statusBarHeight : 0, 0, 0);
                // The margins are rewrapped as RelativeLayout params before being set on the
                // holder.
                advertisingRootViewTopHolder.setLayoutParams(new RelativeLayout.LayoutParams(marginParams));

                final View vTopAd = Ui.viewById(rootView, R.id.application_root_view_advertising_top_holder);
                if (vTopAd != null) {
                    // Applied 100 ms later, like the other holder visibility changes here.
                    vTopAd.postDelayed(() -> vTopAd.setVisibility(visibility), 100);
                }
                break;
            case SCROLL:
                Ui.viewById(rootView, R.id.application_root_view_top_holder).setVisibility(visibility);
                setVisibilityForTopOrBottomAd(visibility);

                final View bottomHolder = Ui.viewById(rootView, R.id.application_tab_bottom_holder);

                // The bottom tab bar stays visible only outside full-screen mode and when
                // settingsMode is not 3; unlike the top chrome, landscape alone does not hide it.
                int visible = !isFullScreenMode && settingsMode != 3 ? View.VISIBLE : View.GONE;
                bottomHolder.postDelayed(() -> bottomHolder.setVisibility(visible), 100);
                // In SCROLL the legend padding depends on the full-screen flag, so it is
                // recomputed here.
                updateLegendPadding();
                break;
        }
    }

    private void setVisibilityForTopOrBottomAd(final int visibility) {
        // Only one ad holder is toggled: the bottom one when the page has a bottom ad, otherwise
        // the top holder.
        if (hasBottomAd) {
            final View adsV = Ui.viewById(rootView, R.id.ads_holder);
            adsV.postDelayed(() -> adsV.setVisibility(visibility), 100);
        } else {
            final View vTop = Ui.viewById(rootView, R.id.application_root_view_top_holder);
            vTop.postDelayed(() -> vTop.setVisibility(visibility), 100);

        }
    }

    private void updateFullScreenButtonImage() {
        // Collapse icon while in full screen, expand icon otherwise.
        @DrawableRes final int id = isFullScreenMode ? R.drawable.ic_collapse_map : R.drawable.ic_expand_map;
        Drawable drawable = ContextCompat.getDrawable(getContext(), id);
        fullScreenButton.setImageDrawable(drawable);
    }

    /**
     * Updates map view margins.
     */
    void updateMapViewMargins() {
        // Top map margin per theme: CAROUSEL and CLASSIC use the status bar height in full screen
        // and the top control bar height otherwise; SCROLL uses the page header height unless in
        // full screen or missing; any other theme uses the advertising top holder's height when it
        // is visible, else 0.
        switch (wsiApp.getUITheme()) {
            case CAROUSEL:
            case CLASSIC:
                int topBarsMarginOffset = isFullScreenMode ? statusBarHeight : topControlBarHeight;
                setMapViewMargin(0, topBarsMarginOffset, 0, 0);
                break;
            case SCROLL:
                final View adHolder = Ui.viewById(rootView, R.id.application_root_view_page_header);
                int topMarginOffset = isFullScreenMode || adHolder == null ? 0 : adHolder.getHeight();
                setMapViewMargin(0, topMarginOffset, 0, 0);
                break;
            default:
                final View advTopRootView = Ui.viewById(rootView, R.id.application_root_view_advertising_top_holder);
                int advTopMarginOffset = 0;
                if (advTopRootView != null && advTopRootView.getVisibility() == View.VISIBLE) {
                    advTopMarginOffset = advTopRootView.getHeight();
                }

                setMapViewMargin(0, advTopMarginOffset, 0, 0);
                break;
        }
    }

    private void initMapSettingsButton(View rootView) {
        mapSettingsButton = Ui.viewById(rootView, R.id.layer_button);
        // The base constraints are cloned once here so each position update starts from the
        // inflated layout and only replaces the bottom margin, rather than stacking changes.
        mapSettingsButtonConstraintSet = new ConstraintSet();
        mapSettingsConstraintLayout = Ui.viewById(rootView, R.id.map_settings_qp_holder);

        mapSettingsButtonConstraintSet.clone(mapSettingsConstraintLayout);

        updateMapSettingsButtonPosition();

        // The animations below still see the state before this click, so a panel that was open
        // animates closed; the flag is flipped only after they start, and the later updates read
        // the new value.
        mapSettingsButton.setOnClickListener(view -> {
            if (mapView != null) {
                mapView.closeCallouts();
            }

            animateMapSettingsButton();
            animateTopShadow();
            if (isClassic) {
                animateTopShadowClassic();
            }
            changeVisibilitySettingsContainer();
            isMapSettingsOpen = !isMapSettingsOpen;

            updateMapSettingsButtonPosition();

            // Opening refreshes the settings pages; closing rebuilds the quick-pick bar from any
            // edits made in the panel and resyncs each pick's selection.
            if (isMapSettingsOpen) {
                mapSettingsPagerAdapter.notifyItemsUpdate();
            } else {
                updateQPItems();
            }

            updateQPVisibility();
            updateLegendPadding();
        });
    }

    private void animateMapSettingsButton() {
        // An open panel, about to close, gets the close-to-more animation and a closed one the
        // reverse; the drawable must be Animatable or the cast below throws.
        mapSettingsButton.setImageResource(isMapSettingsOpen ?
                R.drawable.avd_close_more : R.drawable.avd_more_close);
        Drawable drawable = mapSettingsButton.getDrawable();
        ((Animatable) drawable).start();
    }

    private void updateMapSettingsButtonPosition() {
        // A fresh copy of the base set is used so only the bottom margin changes; applying it
        // replaces the holder's constraints.
        ConstraintSet mapButtonConstraintSet = new ConstraintSet();
        mapButtonConstraintSet.clone(mapSettingsButtonConstraintSet);
        mapButtonConstraintSet.setMargin(R.id.layer_button, ConstraintSet.BOTTOM, (int) getMapSettingBtnBottomMargin());
        mapButtonConstraintSet.applyTo(mapSettingsConstraintLayout);
    }

    /**
     * Bottom margin for the settings button in pixels. When looping is unavailable and the panel
     * is closed the slider row is hidden, so its height is subtracted to drop the button into the
     * freed space; for example a 120 px margin with a 48 px slider gives 72 px. Open-panel margins
     * are used without subtraction.
     */
    float getMapSettingBtnBottomMargin() {

        final Resources res = getResources();

        final boolean isScrollTheme = wsiApp.getUITheme() == UITheme.SCROLL;
        final boolean hideTimeSlider = !isLoopingAvailable && !isMapSettingsOpen;
        final int timeSliderHeight = hideTimeSlider ?
                (int) getResources().getDimension(R.dimen.map_seekbar_height) : 0;

        // Landscape ignores theme and full-screen mode; the open margin depends only on whether
        // the theme is SCROLL.
        if (isLandscape) {
            if (isMapSettingsOpen) {
                return res.getDimension(isScrollTheme ?
                        R.dimen.map_setting_btn_bottom_margin_open_scrolling :
                        R.dimen.map_setting_btn_bottom_margin_open_classic);
            } else {
                return res.getDimension(R.dimen.map_setting_btn_bottom_margin_land) - timeSliderHeight;
            }
        }

        // CLASSIC and SCROLL return inside the switch; every other theme falls through to the
        // checks below, where an open panel takes precedence over full screen and the closed
        // margin depends on whether a bottom ad is shown.
        switch (wsiApp.getUITheme()) {
            case CLASSIC:
                // In CLASSIC a panel opened outside full screen keeps the closed margin; because
                // the panel is open, no slider height is subtracted from it.
                if (isFullScreenMode && isMapSettingsOpen) {
                    return res.getDimension(R.dimen.map_setting_btn_bottom_margin_open_classic);
                }

                return res.getDimension(R.dimen.map_setting_btn_bottom_margin_classic) - timeSliderHeight;
            case SCROLL:
                if (isFullScreenMode && isMapSettingsOpen) {
                    return res.getDimension(R.dimen.map_setting_btn_bottom_margin_open_scrolling);
                } else if (isFullScreenMode) {
                    return res.getDimension(R.dimen.map_setting_btn_bottom_margin_scrolling_expand) - timeSliderHeight;
                }

                return res.getDimension(R.dimen.map_setting_btn_bottom_margin_scrolling) - timeSliderHeight;
        }

        if (isMapSettingsOpen) {
            return res.getDimension(R.dimen.map_setting_btn_bottom_margin_open_classic);
        } else if (isFullScreenMode) {
            return res.getDimension(R.dimen.map_setting_btn_bottom_margin_scrolling_expand) - timeSliderHeight;
        }
        return res.getDimension(hasBottomAd ? R.dimen.map_setting_btn_bottom_margin_bottom_ad :
                R.dimen.map_setting_btn_bottom_margin_no_ad) - timeSliderHeight;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initSettingsTabs() {
        layerContainer = Ui.viewById(rootView, R.id.layer_selector_container);
        layerTopShadowView = Ui.viewById(rootView, R.id.layer_top_shadow);
        // Consuming every touch on the shadow strip keeps the map underneath from panning while
        // the settings panel is shown.
        layerTopShadowView.setOnTouchListener((view, motionEvent) -> {
            // prevent map move
            return true;
        });
        if (isClassic) {
            layerTopShadowViewClassic = Ui.viewById(rootView, R.id.layer_top_shadow_ad);
            // Same touch blocking for the extra shadow strip that is looked up only in the classic
            // theme.
            layerTopShadowViewClassic.setOnTouchListener((v, motionEvent) -> {
                // prevent map move
                return true;
            });
        }

        TabLayout tabLayout = Ui.viewById(layerContainer, R.id.map_layer_tabs);

        final ViewPager viewPager = Ui.viewById(layerContainer, R.id.layer_view_pager);

        // A retained pager keeps its adapter across view recreation, so it is reused instead of
        // replaced, and its pages' choices reach this screen.
        if (viewPager.getAdapter() == null) {
            mapSettingsPagerAdapter = new MapSettingsPagerAdapter(Objects.requireNonNull(getActivity()).getSupportFragmentManager(),
                    getContext(), settingsMode);
            viewPager.setAdapter(mapSettingsPagerAdapter);
        } else {
            mapSettingsPagerAdapter = (MapSettingsPagerAdapter) viewPager.getAdapter();
        }
        // Set on reused adapters too, so a retained adapter reports map type changes to this
        // instance's listener.
        mapSettingsPagerAdapter.setOnMapTypeChangedListener(onMapTypeChangedListener);

        // setupWithViewPager recreates the tabs from the adapter, so the custom tab views have to
        // be applied after it.
        tabLayout.setupWithViewPager(viewPager);
        customizeTabSettings(tabLayout, mapSettingsPagerAdapter);
    }

    /**
     * Slides the panel in or out over 500 ms. The animation is chosen from the state before the
     * click, while the listener tests the flag when its callbacks fire, after the click handler
     * has flipped it: an opening panel is made visible at start and a closing one is removed at
     * the end.
     */
    private void changeVisibilitySettingsContainer() {
        layerContainer.clearAnimation();
        @AnimRes final int animRes = isMapSettingsOpen ? R.anim.slide_out_to_bottom : R.anim.slide_in_from_bottom;
        final Animation animation = AnimationUtils.loadAnimation(getContext(), animRes);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (isMapSettingsOpen) {
                    layerContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isMapSettingsOpen) {
                    layerContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layerContainer.startAnimation(animation);
    }

    /**
     * Only listeners are removed; tabs, pages and the adapter stay in place.
     */
    private void removeSettingsTabs() {
        if (layerContainer != null) {
            final TabLayout tabs = Ui.viewById(layerContainer, R.id.map_layer_tabs);
            if (tabs != null) {
                tabs.clearOnTabSelectedListeners();
            }
            final ViewPager viewPager = Ui.viewById(layerContainer, R.id.layer_view_pager);
            if (viewPager != null) {
                viewPager.clearOnPageChangeListeners();
            }
        }

    }

    /**
     * Replaces each tab with a custom view titled from the adapter, colouring only the initially
     * selected tab white; the listener added below then keeps selected tabs white and unselected
     * ones grey.
     */
    private void customizeTabSettings(TabLayout mapSettingsTabs, MapSettingsPagerAdapter pagerAdapter) {
        for (int i = 0; i < mapSettingsTabs.getTabCount(); i++) {
            TabLayout.Tab tab = mapSettingsTabs.getTabAt(i);
            if (tab != null) {
                // Inflated without a parent; the tab takes the view through setCustomView.
                View customView = LayoutInflater.from(getContext()).inflate(R.layout.map_layer_tab, null);
                TextView tvTitle = Ui.viewById(customView, R.id.tab);
                tvTitle.setText(pagerAdapter.getPageTitle(i));
                if (tab.isSelected()) {
                    tvTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                }
                tab.setCustomView(customView);
            }
        }

        mapSettingsTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView textView = Ui.viewById(customView, R.id.tab);
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    TextView textView = Ui.viewById(customView, R.id.tab);
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.standardLightGreyColor));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void initFullScreenButton(final View rootView) {
        fullScreenButton = Ui.viewById(rootView, R.id.full_screen_button);
        // Classic uses a listener that goes through the navigator with the full-screen flag, other
        // themes toggle full screen in place.
        fullScreenButton.setOnClickListener(isClassic ? fullScreenBtnListenerClassic : fullScreenBtnListener);
        setVisibilityForFullScreenButton(View.VISIBLE);

        updateFullScreenButtonImage();
    }

    private void updateLegendPadding() {
        final Resources res = getResources();
        final int verticalPadding = (int) res.getDimension(R.dimen.legend_padding_top);
        final int defaultBtnPadding = (int) res.getDimension(R.dimen.legend_padding_bottom);
        final int horizontalPadding = (int) res.getDimension(R.dimen.legend_padding_start_end);

        // Unlike the button margin, this adds the slider height whenever looping is unavailable,
        // whether or not the panel is open.
        final int timeSliderHeight = isLoopingAvailable ? 0 : (int) res.getDimension(R.dimen.map_seekbar_height);

        // In CLASSIC, full screen or landscape with the panel open uses the classic full-screen
        // padding plus slider height; portrait outside full screen with no looping and an open
        // panel uses just the slider height; every other case uses the default bottom padding.
        // SCROLL follows the same pattern with its own full-screen dimension.
        switch (wsiApp.getUITheme()) {
            case CLASSIC:
                final int btnPadding = (int) res.getDimension(R.dimen.legend_padding_bottom_full_screen_classic) + timeSliderHeight;
                if (isFullScreenMode || isLandscape) {
                    if (isMapSettingsOpen) {
                        legendHolder.setPadding(horizontalPadding,
                                verticalPadding,
                                horizontalPadding,
                                btnPadding);
                    } else {
                        legendHolder.setPadding(horizontalPadding,
                                verticalPadding,
                                horizontalPadding,
                                defaultBtnPadding);
                    }
                } else if (!isLoopingAvailable && isMapSettingsOpen) {
                    legendHolder.setPadding(horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            timeSliderHeight);
                } else {
                    legendHolder.setPadding(horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            defaultBtnPadding);
                }
                break;

            case PHOTO:
            case CAROUSEL:
                final int bottomPadding;

                // Carousel and photo change padding only while the panel is open; the base value
                // depends on a bottom ad, which counts only in portrait outside full screen.
                if (hasBottomAd && !isLandscape && !isFullScreenMode) {
                    bottomPadding = (int) res.getDimension(R.dimen.legend_padding_bottom_full_screen_carousel_ad_bottom) + timeSliderHeight;
                } else {
                    bottomPadding = (int) res.getDimension(R.dimen.legend_padding_bottom_full_screen_carousel_ad_top) + timeSliderHeight;
                }

                if (isMapSettingsOpen) {
                    legendHolder.setPadding(horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            bottomPadding);
                } else {
                    legendHolder.setPadding(horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            defaultBtnPadding);
                }
                break;

            case SCROLL:

                final int btnPaddingLandscape = (int) res.getDimension(R.dimen.legend_padding_bottom_full_screen) + timeSliderHeight;
                if (isFullScreenMode || isLandscape) {
                    if (isMapSettingsOpen) {
                        legendHolder.setPadding(horizontalPadding,
                                verticalPadding,
                                horizontalPadding,
                                btnPaddingLandscape);
                    } else {
                        legendHolder.setPadding(horizontalPadding,
                                verticalPadding,
                                horizontalPadding,
                                defaultBtnPadding);
                    }
                } else if (!isLoopingAvailable && isMapSettingsOpen) {
                    legendHolder.setPadding(horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            timeSliderHeight);
                } else {
                    legendHolder.setPadding(horizontalPadding,
                            verticalPadding,
                            horizontalPadding,
                            defaultBtnPadding);
                }
                break;
        }
    }

    private void setVisibilityForFullScreenButton(int visibility) {
        if (fullScreenButton == null) {
            return;
        }

        // Classic shows the button only on the home destination in portrait; other themes show it
        // whenever in portrait. The requested visibility can hide the button but never force it
        // on.
        final boolean isFullScreenButtonEnabled =
                isClassic ? destinationEndPoint == DestinationEndPoint.HOME && !isLandscape : !isLandscape;

        fullScreenButton.setVisibility(isFullScreenButtonEnabled && visibility == View.VISIBLE ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void setFullScreenMargin(int left, int top) {
        if (fullScreenButton != null) {
            // Offsets the button from the top-left; its right and bottom margins are set to 0.
            final ConstraintLayout.LayoutParams fullScreenParam = (ConstraintLayout.LayoutParams) fullScreenButton.getLayoutParams();
            fullScreenParam.setMargins(left, top, 0, 0);
            fullScreenButton.requestLayout();

            if (wsiMap != null) {
                // The map attribution moves with the same top margin, and the logo is relocated in
                // a posted step using the theme's top offset, after the button's layout request.
                wsiMap.setAttributionGravityMargins(Gravity.TOP | Gravity.RIGHT, 0x28, top, 0, 0);
                fullScreenButton.post(() -> locateMapboxLogo(getMapboxLogoTopOffset()));
            }
        }
    }

    @Override
    protected void updateAdHolderVisibility() {
        super.updateAdHolderVisibility();
        // Full screen overrides whatever the base class decided and keeps the ad holder hidden.
        if (isFullScreenMode && adHolder != null) {
            adHolder.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getMapboxLogoTopOffset() {
        // Top offset for the attribution logo: the status bar height in landscape and in CAROUSEL
        // or CLASSIC full screen, the location bar stack or top control bar height otherwise.
        // SCROLL outside full screen falls through to the default and gets 0.
        if (isLandscape) {
            return statusBarHeight;
        }
        switch (wsiApp.getUITheme()) {
            case CAROUSEL:
                if (isFullScreenMode) {
                    return statusBarHeight;
                } else {
                    return getHeightSumOfRootViewChilds(R.id.location_bar_holder);
                }

            case CLASSIC:
                if (isFullScreenMode) {
                    return statusBarHeight;
                } else {
                    return topControlBarHeight;
                }

            case SCROLL:
                if (isFullScreenMode) {
                    // In SCROLL full screen the location bar holder height is added to the status
                    // bar height.
                    return getHeightSumOfRootViewChilds(R.id.location_bar_holder) + statusBarHeight;
                }
            default:
                return 0;
        }
    }

    @Override
    protected void setMapAttributionPosition() {
        locateMapboxLogo();
    }

    private final View.OnClickListener fullScreenBtnListener = v -> {
        // The flag is flipped first; every update below reads the new value.
        isFullScreenMode = !isFullScreenMode;

        if (mapView != null) {
            mapView.closeCallouts();
        }

        fullScreenButton.setImageDrawable(isFullScreenMode ?
                ContextCompat.getDrawable(getContext(), R.drawable.ic_collapse_map) :
                ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_map));

        // Each step reads the new flag: status bar colour, chrome visibility, settings button
        // margin, quick picks, icon, map margin and logo position.
        updateStatusBarColor();
        updateViewsVisibilityAccordingToFullScreenMode();
        updateMapSettingsButtonPosition();
        updateQPVisibility();
        updateFullScreenButtonImage();
        updateMapViewMargins();
        locateMapboxLogo();
    };

    /**
     * Classic full screen goes through navigation: the navigator is asked for the map destination
     * with the new flag in its arguments, then local views are updated; unlike the other listener,
     * the settings button and quick picks are not updated here.
     */
    private final View.OnClickListener fullScreenBtnListenerClassic = v -> {
        isFullScreenMode = !isFullScreenMode;

        if (mapView != null) {
            mapView.closeCallouts();
        }

        Bundle args = new Bundle(1);
        args.putBoolean(FULLSCREEN_MODE_PARAM, isFullScreenMode);
        componentsProvider.getNavigator().navigateTo(DestinationEndPoint.MAP, args, Navigator.NavigationAction.CLICK_VIA_MAP);

        updateStatusBarColor();
        updateViewsVisibilityAccordingToFullScreenMode();
        updateFullScreenButtonImage();
        updateMapViewMargins();
        locateMapboxLogo();
    };

    @SuppressLint("ClickableViewAccessibility")
    private void initWeatherSeekbar(View rootView) {
        seekBar = Ui.viewById(rootView, R.id.weather_seekbar);
        popUpCarrotDown = Ui.viewById(rootView, R.id.popup);
        textViewPopUp = Ui.viewById(rootView, R.id.txt_popup);
        playBtn = Ui.viewById(rootView, R.id.play_pause_switcher);
        nowLabel = Ui.viewById(rootView, R.id.now_label);
        nowLabelPoint = Ui.viewById(rootView, R.id.now_label_point);
        seekBarConstraintLayout = Ui.viewById(rootView, R.id.map_weather_seekbar);
        pastFutureBtn = Ui.viewById(rootView, R.id.past_future_btn);
        // The button may be absent from a layout, so it is only wired when found.
        if (pastFutureBtn != null) {
            pastFutureBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Advances from the stored mode, not the validated one, so tapping cycles
                    // through all three choices even when the layer forces a fallback;
                    // setTimeDisplayMode stores the new choice.
                    PastFutureLoopMode nextMode = getPastFutureMode().next();
                    setTimeDisplayMode(nextMode);
                }
            });
        }

        final WSIMapRasterLayerOverlaySettings mapLayerSettings = getMapLayerSettings();
        // The layer starts static whenever the view is created.
        mapLayerSettings.setCurrentLayerDataDisplayMode(LayerDataDisplayMode.STATIC);

        playBtn.setHapticFeedbackEnabled(true);

        // The box drives the layer mode; when a mode callback reaches updatePlayWeatherButton, its
        // setChecked with an unchanged state does not refire this listener.
        playBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Play/Pause button state changed - change map layer data display mode
            buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            if (isChecked) {
                mapLayerSettings.setCurrentLayerDataDisplayMode(LayerDataDisplayMode.LOOPING);
            } else {
                mapLayerSettings.setCurrentLayerDataDisplayMode(LayerDataDisplayMode.STATIC);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The thumb's fraction maps linearly onto the loop range: with start 1,000, end
                // 11,000 and progress 30 of 100, the ratio is 0.3 and millTime is 4,000.
                final float ratio = ((float) seekBar.getProgress()) / seekBar.getMax();
                final WSIRasterLayerLoopTimes loopTimes = wsiMap.getRasterLoopTimes();
                if (loopTimes != null) {
                    final long millTime = (long) (loopTimes.startMilli +
                            (loopTimes.endMilli - loopTimes.startMilli) * ratio);

                    // While looping, frame changes move the thumb through
                    // setWeatherSeekBarProgress, which lands here again; setting the tile time
                    // then would push the frame back into the map, so only static mode seeks the
                    // map.
                    if (WSIMapRasterLayerDataDisplayMode.LOOPING != currentLayerDataDisplayMode) {
                        wsiMap.setActiveRasterLayerTilesTime(millTime);
                    }

                    //Update popup
                    updateSeekBarPopup();
                    updateSeekBarTimeText(millTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seek bar is being manually moved - stop looping of map layer
                if (playBtn.isChecked()) {
                    playBtn.performClick();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing to do
            }
        });

        // Touching the thumb shows and repositions the popup even when the progress does not
        // change.
        seekBar.setOnThumbTouchListener(this::updateSeekBarPopup);

        nowLabel.setHapticFeedbackEnabled(true);

        nowLabel.setOnClickListener(v -> {
            // When "Now" button name touched - change map layer data display mode to static and go to most actual record
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            mapLayerSettings.setCurrentLayerDataDisplayMode(LayerDataDisplayMode.STATIC);
            setFrameToNowTime();
        });

        seekBarBackground = Ui.viewById(seekBarConstraintLayout, R.id.background);
        if (seekBarBackground != null) {
            // Prevent the touch events in the Map Layer Panel - cancel the map scrolling through these layers.
            seekBarBackground.setOnTouchListener((view, event) -> true);
        }
    }

    /**
     * The caret is placed over the thumb before being shown, then the thumb icon is refreshed.
     */
    private void updateSeekBarPopup() {
        updatePopUpPosition();
        updatePopUpVisibility();
        seekBar.updateThumbIcon();
    }

    private void setTimeDisplayMode(final PastFutureLoopMode mode) {

        // The requested mode is stored before validation, so the user's choice survives a layer
        // that cannot honour it and is tried again on the next layer.
        getPreferences().edit().putString(LOOP_MODE_KEY, mode.name()).apply();

        final WSIMapRasterLayerOverlaySettings mapLayerSettings = getMapLayerSettings();
        final Layer currentLayer = mapLayerSettings.getCurrentLayer();

        final boolean futureSupported = LayerTimeDisplayMode.FUTURE.supported(currentLayer, mapLayerSettings);
        final boolean historicalSupported = LayerTimeDisplayMode.PAST.supported(currentLayer, mapLayerSettings);

        final PastFutureLoopMode validMode;

        // Fallback when the layer lacks a direction: no future data gives PAST, no past data gives
        // FUTURE, and if both are missing PAST wins because it is checked first.
        if (!futureSupported) {
            validMode = PastFutureLoopMode.PAST;
        } else if (!historicalSupported) {
            validMode = PastFutureLoopMode.FUTURE;
        } else {
            validMode = mode;
        }

        if (pastFutureBtn != null)
            pastFutureBtn.setBackgroundResource(validMode.image());

        // Single-direction loops use 5,000 ms and combined past/future loops 10,000 ms; the value
        // goes to the map's looping speed call below.
        long timeIntervalMilli = 10000;
        WSIMapRasterLayerTimeDisplayMode translatedMode;

        switch (validMode) {
            case PAST:
                translatedMode = WSIMapRasterLayerTimeDisplayMode.PAST;
                timeIntervalMilli = 5000;
                break;
            case FUTURE:
                translatedMode = WSIMapRasterLayerTimeDisplayMode.FUTURE;
                timeIntervalMilli = 5000;
                break;
            default:
                translatedMode = WSIMapRasterLayerTimeDisplayMode.PAST_FUTURE;
        }

        // Map calls are skipped when there is no map, while the preference and button image are
        // still updated.
        if (wsiMap != null) {
            wsiMap.setActiveRasterLayerTimeDisplayMode(translatedMode);
            wsiMap.setRasterLayerFrameLoopingSpeed(-1, timeIntervalMilli, 500, 500);
        }
    }

    private void updateSeekBarTimeText(long millTime) {
        // A time of 0 shows the no-current-time text instead of a formatted date.
        if (0 != millTime) {
            textViewPopUp.setText(mCurrentTileTimeFormatter.format
                    (new Date(millTime)));
        } else {
            textViewPopUp.setText(R.string.no_current_time_text);
        }
    }

    private void updateNowLabelPosition(@Nullable final WSIRasterLayerLoopTimes loopTimes) {
        // Without loop times the Now marker sits at progress 50. The cap at 100 keeps a current
        // time past the loop end at the right edge of a bar whose max is 100.
        int percentageProgress = 50;
        if (loopTimes != null) {
            final double totalTime = loopTimes.endMilli - loopTimes.startMilli;
            final long nowTimeMilli = System.currentTimeMillis();
            percentageProgress = getProgress(nowTimeMilli, loopTimes.startMilli, totalTime);
        }
        if (percentageProgress > 100) {
            percentageProgress = 100;
        }
        // Secondary progress records the current time's position on the bar.
        seekBar.setSecondaryProgress(percentageProgress);

        nowLabel.setVisibility(View.VISIBLE);
        nowLabelPoint.setVisibility(View.VISIBLE);

        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) nowLabel.getLayoutParams();

        // Converts progress to pixels along the track, centred under the label: a 500 px bar with
        // 20 px padding on each side, progress 25 of 100 and a 60 px label give (460 × 25) / 100 =
        // 115, minus 30, plus 20, a 105 px start margin. Measured widths are needed, which is why
        // initLayerMode posts this call.
        int marginStart = (((seekBar.getMeasuredWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * percentageProgress) / seekBar.getMax())
                - (nowLabel.getMeasuredWidth() / 2) + seekBar.getPaddingLeft();

        layoutParams.setMarginStart(marginStart);
        nowLabel.setLayoutParams(layoutParams);
    }

    /**
     * Updates popup the position, according to the WeatherSeekBar progress
     */
    private void updatePopUpPosition() {
        // The caret's start margin centres it over the thumb's bounds: a thumb centre of 240 and a
        // caret 20 wide give 230.
        final Rect imageBounds = seekBar.getThumb().getBounds();
        final ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) popUpCarrotDown.getLayoutParams();
        layoutParams.setMarginStart(imageBounds.centerX() - popUpCarrotDown.getMeasuredWidth() / 2);
        popUpCarrotDown.setLayoutParams(layoutParams);
    }

    /**
     * Updates popup the visibility. Hides the popup if the map settings was opened and if the looping
     * is not available.
     */
    private void updatePopUpVisibility() {
        if (isMapSettingsOpen || !isLoopingAvailable) {
            popUpCarrotDown.setVisibility(View.GONE);
            textViewPopUp.setVisibility(View.GONE);
        } else {
            // Each call resets both views to full opacity, drops the hide listener left by an
            // earlier fade and restarts the 3-second countdown, so the popup stays up while
            // updates keep coming.
            textViewPopUp.setVisibility(View.VISIBLE);
            // ViewPropertyAnimator keeps its listener across animations, so without
            // setListener(null) this fade-in would end by hiding the view.
            textViewPopUp.animate().alpha(1f).setListener(null);
            textViewPopUp.clearAnimation();
            textViewPopUp.removeCallbacks(fadeOutAction);
            textViewPopUp.postDelayed(fadeOutAction, TIME_FADEOUT_POP_UP);
            popUpCarrotDown.setVisibility(View.VISIBLE);
            popUpCarrotDown.animate().alpha(1f).setListener(null);
            popUpCarrotDown.clearAnimation();
            popUpCarrotDown.removeCallbacks(fadeOutAction);
            popUpCarrotDown.postDelayed(fadeOutAction, TIME_FADEOUT_POP_UP);
        }
    }

    /**
     * Fades both popup views out over 200 ms and sets each to GONE when its fade ends.
     */
    private final Runnable fadeOutAction = new Runnable() {
        @Override
        public void run() {
            textViewPopUp.clearAnimation();
            textViewPopUp.animate().setDuration(200)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            textViewPopUp.setVisibility(View.GONE);
                        }
                    });

            popUpCarrotDown.clearAnimation();
            popUpCarrotDown.animate()
                    .setDuration(200)
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            popUpCarrotDown.setVisibility(View.GONE);
                        }
                    });
        }
    };

    /**
     * Called on view creation, orientation change and new loop times. Shows or hides every slider
     * control together from the layer's looping flag, then recomputes everything that depends on
     * it and reapplies the past/future choice.
     */
    private void initLayerMode(@Nullable final WSIRasterLayerLoopTimes loopTimes) {

        final WSIMapRasterLayerOverlaySettings layerSettings = getMapLayerSettings();
        isLoopingAvailable = layerSettings.isLoopingAvailable();

        final int loopingAvailableVisibility = isLoopingAvailable ? View.VISIBLE : View.GONE;
        seekBarBackground.setVisibility(loopingAvailableVisibility);
        playBtn.setVisibility(loopingAvailableVisibility);
        seekBar.setVisibility(loopingAvailableVisibility);
        nowLabel.setVisibility(loopingAvailableVisibility);
        nowLabelPoint.setVisibility(loopingAvailableVisibility);
        pastFutureBtn.setVisibility(loopingAvailableVisibility);

        updatePopUpVisibility();
        updateLegendPadding();
        updateMapSettingsButtonPosition();
        updateQPVisibility();
        setTimeDisplayMode(getPastFutureMode());

        if (isLoopingAvailable) {
            // Posted so the label and seek bar have been measured before their widths are used.
            nowLabel.post(() -> updateNowLabelPosition(loopTimes));
        }
    }

    // Calculates progress for slider using current time,
    // start milli and total milli for loop
    private int getProgress(final long timeNow,
                            final long loopStartMilli,
                            final double loopTotalMilli) {
        // Maps a time to a slider position by its fraction of the loop span, rounded: with a max
        // of 100, a loop from 0 to 3,600,000 ms and a time of 900,000 ms gives 25.
        return (int) Math.round(((double) (timeNow - loopStartMilli) * seekBar.getMax())
                / loopTotalMilli);
    }

    private void setWeatherSeekBarProgress(final long millTime,
                                           @Nullable final WSIRasterLayerLoopTimes loopTimes) {
        if (loopTimes == null) {
            return;
        }

        final double loopTotalMilli = loopTimes.endMilli - loopTimes.startMilli;
        // A zero-length loop would divide by zero in getProgress, so it is skipped.
        if (loopTotalMilli == 0.0) {
            return;
        }

        final int progress = getProgress(millTime, loopTimes.startMilli, loopTotalMilli);
        // Loop times are compared by hash; a different hash means a new loop, which moves the Now
        // marker once.
        final boolean isNewAnimation = prevLoopHash != loopTimes.hashCode();

        if (isNewAnimation) {
            prevLoopHash = loopTimes.hashCode();
            if (isLoopingAvailable) {
                updateNowLabelPosition(loopTimes);
            }
        }

        // The thumb is moved only for a new loop or while looping, so in static mode a frame
        // change does not undo the user's drag.
        if (isNewAnimation || WSIMapRasterLayerDataDisplayMode.LOOPING == currentLayerDataDisplayMode) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE HH:mm Z");
            ALog.d.memory(this, getContext(), "Loop setFrame progress=", progress, " startTm=",
                    simpleDateFormat.format(loopTimes.startMilli), " frameTm=",
                    simpleDateFormat.format(millTime), " enddTm=", simpleDateFormat.format(loopTimes.endMilli),
                    " frameIdx=", wsiMap.getFrameIndexAt(millTime), " frameCnt=", wsiMap.getFrameCount());
            seekBar.setProgress(progress);
        }

        // A frame within one loop step of the clock is shown as the current time: with a 10-minute
        // step, a frame 4 minutes old shows now instead of its own time.
        final boolean millTimeIsNow = Math.abs(System.currentTimeMillis() - millTime) <= loopTimes.stepMilli;

        updateSeekBarTimeText(millTimeIsNow ? System.currentTimeMillis() : millTime);
    }

    private void initQuickPicks(View rootView) {

        //Quick picks
        final WSIMapQuickPicksSettings quickPicksSettings = getQuickPicksSettings();

        quickPicks = quickPicksSettings.getQuickPicks();

        quickPicksView = Ui.viewById(rootView, R.id.qp_view);

        quickPicksView.setQuickPicksOnClickListener(quickPick -> {

            // Selection is toggled before acting on it, so an overlay pick is enabled or disabled
            // to match its new state.
            quickPick.setSelected(!quickPick.isSelected());

            switch (quickPick.getType()) {
                case QuickPick.TYPE_LAYER: {
                    // A layer pick becomes the current map layer and every other layer pick is
                    // cleared, so at most one layer pick shows as selected.
                    final WSIMapRasterLayerOverlaySettings rasterLayerSettings = getMapLayerSettings();
                    Layer layer = quickPick.getLayer(getContext());
                    rasterLayerSettings.setCurrentMapLayer(layer);

                    //Disable all other quick pick layers
                    disableOtherLayers(quickPick);

                    WSIApp.from(getContext()).getAnalyticsProvider()
                            .onLayerSelection(layer.getName(getContext()), true);
                }
                break;
                case QuickPick.TYPE_OVERLAY: {
                    final WSIMapGeoDataOverlaySettings geoDataOverlaySettings = getMapOverlaySettings();

                    geoDataOverlaySettings.setGeoOverlayEnabled(quickPick.getOverlay(getContext()),
                            quickPick.isSelected(), null);
                }
                break;
            }
        });

        quickPicksView.setQuickPickOnLongClickListener((view, quickPick) -> {
            // A long press vibrates, then shows the pick's title in a tooltip placed beside the
            // item.
            SystemUtils.vibrateDevice(getContext(), WSIAppConstants.LONG_PRESS_VIBRATION_MS);

            final String title = quickPick.getTitle(getContext());
            qpTooltipView.setText(title);

            final DataUtils.NNPair<Integer, Integer> tooltipPosition = calculateLocationForTooltip(view);

            qpTooltipView.showAtLocation(tooltipPosition.first, tooltipPosition.second);
        });

        wasQuickPicksChanged = true;
        updateQPItems();
    }

    private DataUtils.NNPair<Integer, Integer> calculateLocationForTooltip(View view) {

        // measure(0, 0) uses unspecified specs, so the tooltip's measured width is known before it
        // is shown.
        qpTooltipView.measure(0, 0);

        final int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Vertical centring offset when the item is taller than the tooltip, else 0.
        final int marginY = view.getHeight() > qpTooltipView.getHeight() ? (view.getHeight() - qpTooltipView.getHeight()) / 2 : 0;

        // Places the tooltip just left of the quick-pick bar.
        final int x = quickPicksView.getLeft() - qpTooltipView.getMeasuredWidth();
        // The item's screen y is shifted by the top bars' height; full screen and landscape then
        // add the status bar in CLASSIC or one item height in other themes.
        int y = location[1] - (view.getMeasuredHeight() / 2) - getTopBarsHeight() + marginY;

        if (isFullScreenMode || isLandscape) {
            if (wsiApp.getUITheme() == UITheme.CLASSIC) {
                y += statusBarHeight;
            } else {
                y += view.getMeasuredHeight();
            }
        }

        return new DataUtils.NNPair<>(x, y);
    }

    /**
     * Height of the chrome above the map in the current state; themes not listed, and states in
     * which no bar is counted, give 0.
     */
    private int getTopBarsHeight() {

        int height = 0;

        switch (wsiApp.getUITheme()) {
            case CLASSIC:
                if (isFullScreenMode || isLandscape) {
                    height = statusBarHeight;
                }
                break;

            case SCROLL:
                if (!isFullScreenMode && !isLandscape) {
                    height = getHeightSumOfRootViewChilds(R.id.application_root_view_advertising_top_holder,
                            R.id.location_bar_holder);
                }
                break;

            case CAROUSEL:
                // CAROUSEL uses the status bar only when the chrome is hidden and there is no
                // bottom ad; otherwise it measures the top holder.
                if ((isFullScreenMode || isLandscape) && !hasBottomAd) {
                    height = statusBarHeight;
                } else {
                    height = getHeightSumOfRootViewChilds(R.id.application_root_view_top_holder);
                }
                break;
        }

        return height;
    }

    private void initQuickPicksEdit(View rootView) {

        final WSIMapQuickPicksSettings quickPicksSettings = getQuickPicksSettings();

        quickPicksEditView = Ui.viewById(rootView, R.id.qp_edit_view);

        quickPickEditDropContainer = Ui.viewById(rootView, R.id.drop_area_container);

        quickPicksEditView.setDropAreaContainer(quickPickEditDropContainer);

        // The edit view is filled from the same SparseArray the bar uses, so edits here change the
        // bar's data too.
        quickPicksEditView.addItems(quickPicks);

        quickPicksEditView.setQuickPickDragListener(new QuickPicksBaseView.QuickPickOnDragListener() {

            // Places the dropped pick at the target slot, replacing whatever was there since put
            // overwrites; the whole array is then persisted and the bar is marked for rebuild.
            @Override
            public void OnDrag(final QuickPick fromQuickPick, int toPos) {
                //Place the dropped item at the target position
                quickPicks.put(toPos, fromQuickPick);
                //Pass stuff to settings
                quickPicksSettings.updateQuickPicks(quickPicks);
                wasQuickPicksChanged = true;
            }

            @Override
            public void OnDrag(int from, int to) {
                // Moves a pick between slots: the source slot becomes empty and the target's
                // previous pick, if any, is overwritten.
                QuickPick moving = quickPicks.get(from);
                quickPicks.remove(from);
                quickPicks.put(to, moving);

                quickPicksSettings.updateQuickPicks(quickPicks);
                wasQuickPicksChanged = true;
            }
        });

        // Clearing leaves an empty slot rather than shifting later picks, because keys are slot
        // positions.
        quickPicksEditView.setQuickPickClearListener(pos -> {
            quickPicks.remove(pos);
            quickPicksSettings.updateQuickPicks(quickPicks);
            wasQuickPicksChanged = true;
        });
    }

    private void updateQPVisibility() {

        // The bar shows only with the panel closed and at least one pick; the edit view and its
        // drop area only with the panel open in portrait.
        final boolean isQuickPicksViewVisible = !isMapSettingsOpen && quickPicks.size() > 0;
        final boolean isQuickPicksEditViewVisible = !isLandscape && isMapSettingsOpen;

        quickPicksView.setVisibility(isQuickPicksViewVisible ? View.VISIBLE : View.GONE);
        quickPicksEditView.setVisibility(isQuickPicksEditViewVisible ? View.VISIBLE : View.GONE);
        quickPickEditDropContainer.setVisibility(isQuickPicksEditViewVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only alpha changes; the views stay in the layout with their visibility unchanged.
     */
    private void forceFadeQuickPicks(boolean hide) {
        quickPicksView.animate().alpha(hide ? 0f : 1f).setDuration(100);
        quickPicksEditView.animate().alpha(hide ? 0f : 1f).setDuration(100);
        mapSettingsButton.animate().alpha(hide ? 0f : 1f).setDuration(100);
    }

    /**
     * Walks by index because the keys are sparse slot numbers; equals decides which pick is the
     * one just chosen.
     */
    private void disableOtherLayers(QuickPick currentPick) {
        for (int i = 0; i < quickPicks.size(); i++) {
            int pos = quickPicks.keyAt(i);
            QuickPick qp = quickPicks.get(pos);
            if (qp.getType() == QuickPick.TYPE_LAYER && !qp.equals(currentPick)) {
                qp.setSelected(false);
                quickPicksView.updateItemBackground(pos, qp.isSelected());
            }
        }
    }

    /**
     * Rebuilds the bar only when picks were edited, then always resyncs each item's selection with
     * the current settings.
     */
    private void updateQPItems() {
        if (wasQuickPicksChanged) {
            quickPicksView.addItems(quickPicks);
            wasQuickPicksChanged = false;
        }
        updateQPItemsState();
    }

    private void updateQPItemsState() {
        for (int i = 0; i < quickPicks.size(); i++) {
            int position = quickPicks.keyAt(i);
            QuickPick pick = quickPicks.get(position);
            // Lets each pick refresh its selected state before its background is updated.
            pick.updateSelectedStates(getContext());

            quickPicksView.updateItemBackground(position, pick.isSelected());
        }
    }

    private void animateTopShadow() {
        // In full screen the shadow is left as it is.
        if (isFullScreenMode) {
            return;
        }
        layerTopShadowView.clearAnimation();
        // Target alpha uses the state before the click: a closed panel that is opening fades the
        // shadow in, an open one fades it out. The callbacks test the flag when they fire.
        layerTopShadowView.animate()
                .alpha(isMapSettingsOpen ? 0f : 1f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (!isMapSettingsOpen) {
                            layerTopShadowView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isMapSettingsOpen) {
                            layerTopShadowView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    private void animateTopShadowClassic() {
        if (isFullScreenMode) {
            return;
        }
        layerTopShadowViewClassic.clearAnimation();
        layerTopShadowViewClassic.animate()
                .alpha(isMapSettingsOpen ? 0f : 1f)
                .setDuration(500)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // In landscape the classic shadow is never made visible, matching
                        // onConfigurationChanged, which hides it there.
                        if (!isMapSettingsOpen && !isLandscape) {
                            layerTopShadowViewClassic.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!isMapSettingsOpen) {
                            layerTopShadowViewClassic.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    private void initVideoAds(final View rootView) {
        final Activity activity = getActivity();
        final WSIApp app = WSIApp.from(activity);
        final PageConfiguration pageConfiguration = app.getSettingsManager()
                .getSettings(WSIAppUiSettings.class)
                .getPagesConfiguration()
                .getPageConfiguration(DestinationEndPoint.MAP.getStrID());

        // No player is created when the map page has no configuration, its video ad setting is 0
        // or no ad URL is configured; simpleExoPlayerView then stays null and
        // setVideoAdPlayerGravity does nothing.
        if (pageConfiguration == null || pageConfiguration.getVideoAd() == 0) {
            return;
        }

        final String videoAdsURL = wsiApp.getSettingsManager()
                .getSettings(WSIAppAdvertisingSettings.class)
                .getVideoAdsURL();

        if (TextUtils.isEmpty(videoAdsURL)) {
            return;
        }

        simpleExoPlayerView = Ui.viewById(rootView, R.id.fragment_video_ad_content);

        adsExoPlayer = new AdsExoPlayer(rootView.getContext(), videoAdsURL);
        adsExoPlayer.setAdCallback(videoAdPlayerCallback);

        // Video ad mode 1 means muted
        if (pageConfiguration.getVideoAd() == 1) {
            adsExoPlayer.setVolume(0);
        }

        mapAdConstraintLayout = Ui.viewById(rootView, R.id.fragment_video_ad_content_holder);

        mapConstraintSetPortrait.clone(mapAdConstraintLayout);
        // Landscape constraints come from a separate layout resource, so an orientation change
        // only swaps constraint sets on the same views.
        mapConstraintSetLandscape.clone(wsiApp, R.layout.fragment_map_ads_landscape);

        // The player is attached to its view last, after the callback and volume are set.
        adsExoPlayer.init(simpleExoPlayerView);
    }


    private void setVideoAdPlayerGravity() {
        if (simpleExoPlayerView != null) {
            // applyTo also applies the visibility stored in the set, so the player's current
            // visibility is saved and put back around it.
            final int curVisibility = simpleExoPlayerView.getVisibility();

            if (isLandscape) {
                mapConstraintSetLandscape.applyTo(mapAdConstraintLayout);
            } else {
                mapConstraintSetPortrait.applyTo(mapAdConstraintLayout);
            }

            simpleExoPlayerView.setVisibility(curVisibility);
        }
    }

    private void updatePlayWeatherButton() {
        // Checked exactly when the layer is looping.
        playBtn.setChecked(WSIMapRasterLayerDataDisplayMode.LOOPING == currentLayerDataDisplayMode);
    }

    private void initTimeTileFormatterZone() {
        WSILocation currentLocation =
                wsiApp.getSettingsManager().getSettings(
                        WSIAppLocationsSettings.class).getCurrentLocation();

        if (currentLocation != null) {
            // The popup shows tile times in the time zone of the current location's coordinates;
            // with no current location the formatter keeps its previous zone.
            String timezoneID = TimeZoneMapper.latLngToTimezoneID(
                    currentLocation.getGeoPoint().latitude,
                    currentLocation.getGeoPoint().longitude);

            mCurrentTileTimeFormatter.setTimeZone(TimeZone.getTimeZone(timezoneID));
        }
    }

    /**
     * Receives map type changes from the settings pages, stores the type for the base class and
     * recolours the status bar.
     */
    private final MapTypesPageFragment.OnMapTypeChangedListener onMapTypeChangedListener =
            currentWsiMapType -> {
                this.currentWsiMapType = currentWsiMapType;
                updateStatusBarColor();
            };

    /**
     * Overlay settings are looked up per settingsMode, while quick-pick settings are app-wide.
     */
    private WSIMapGeoDataOverlaySettings getMapOverlaySettings() {
        return WSIApp.from(this.getContext())
                .getSettingsManager()
                .getMapSettings(WSIMapGeoDataOverlaySettings.class, settingsMode);
    }

    private WSIMapQuickPicksSettings getQuickPicksSettings() {
        return wsiApp.getSettingsManager().getSettings(WSIMapQuickPicksSettings.class);
    }
}
