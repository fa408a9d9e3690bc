/*
 * Drives an alert map screen whose seek bar scrubs through the time frames of a looping raster
 * weather layer. On attach it turns on every lightning geo-overlay and builds the tile-time
 * formatter. On view creation it hides the app's top holder and wires the seek bar, play toggle
 * and Now label, showing them only when looping is available. Map frame callbacks turn frame times
 * into seek bar progress, and user drags turn progress back into a map time. The first valid loop
 * times after a layer change jump the map to the current time, and the time popup fades out three
 * seconds after its last update.
 */
package com.belronor.android.weather.ui.fragment.mapfragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.log.ALog;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.widget.WeatherSeekBar;
import com.belronor.mapsdk.log.MLog;
import com.belronor.mapsdk.map.GeoDataType;
import com.belronor.mapsdk.map.WSIMapRasterLayer;
import com.belronor.mapsdk.map.WSIMapRasterLayerDataDisplayMode;
import com.belronor.mapsdk.map.WSIRasterLayerLoopTimes;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode;
import com.belronor.wxlib.utils.DateTimeHelper;

import java.text.SimpleDateFormat;

/**
 * Reads state it does not declare (wsiMap, mapView, rootView, isLandscape,
 * currentLayerDataDisplayMode, statusBarHeight), which comes from WSIMapBaseFragment.
 */
public class WSIMapAlertFragment extends WSIMapBaseFragment {

  private static final boolean DEBUG_LOOPING = false;

  /**
   * Length of the popup fade-out animation, which starts FADEOUT_POPUP_DURATION_MS after the popup
   * was last refreshed.
   */
  private static final int POPUP_VISIBILITY_DURATION_MS = 200;
  private static final int INVISIBLE_ALPHA = 0;
  private static final int VISIBLE_ALPHA = 1;
  /**
   * Upper cap for the Now marker's progress and, halved to 50, its fallback position when no loop
   * times are known.
   */
  private static final int MAX_PROGRESS = 100;
  private static final int FADEOUT_POPUP_DURATION_MS = 3000;

  private static final SimpleDateFormat DEBUG_TIME_STRING_FORMAT =
      new SimpleDateFormat("EEE hh:mm");
  private static long prevStartMilli = System.currentTimeMillis();
  private static long prevRcvBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());

  /**
   * Set in onAttach, so getTimeString must not run before the fragment is attached.
   */
  private SimpleDateFormat currentTileTimeFormatter;
  private boolean isLoopingAvailable = false;
  /**
   * Hash of the last loop times pushed to the seek bar; 0 makes the next frame callback count as a
   * new loop.
   */
  private long previousLoopHash = 0;
  /**
   * Stays true from a layer change until the first loop times with a positive start arrive.
   */
  private boolean isNewRasterLayer = true;

  protected WeatherSeekBar seekBar;
  protected ImageView popUpCarrotDown;
  protected TextView currentTimeTextPopUp;
  protected CheckBox playButton;
  protected TextView nowLabel;
  protected FrameLayout nowLabelPoint;
  protected ConstraintLayout mapControlsHolder;
  private View seekBarBackground;
  private View pastFutureBtn;

  @Override
  protected int getMapboxLogoTopOffset() {
    // In landscape the status bar height is used. In portrait the height of the theme's top bar
    // view is used, which is 0 when that view is missing or not yet laid out.
    final int offset;
    if (isLandscape) {
      offset = statusBarHeight;
    } else {
      final View targetView;
      if (wsiApp.getUITheme() == UITheme.SCROLL) {
        targetView = Ui.viewById(rootView, R.id.fragment_headline_map_top_bar_location_label);
      } else {
        targetView = Ui.viewById(rootView, R.id.location_bar_holder);
      }

      offset = null != targetView ? targetView.getHeight() : 0;
    }

    return offset;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_alert_map;
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);

    final WSIMapGeoDataOverlaySettings mapSettings = WSIApp.from(context)
        .getSettingsManager()
        .getMapSettings(WSIMapGeoDataOverlaySettings.class, settingsMode);

    // Only lightning overlays are switched on; the others keep their stored state.
    for (final GeoOverlay overlay : mapSettings.getGeoOverlays().getAvailableGeoOverlays()) {
      if (GeoDataType.LIGHTNING == overlay.getType()) {
        // shows lightning overlay on map
        mapSettings.setGeoOverlayEnabled(overlay, true, null);
      }
    }

    isLoopingAvailable = getMapLayerSettings().isLoopingAvailable();

    // Picks one of the two pattern resources depending on the context, and the formatter built
    // from it labels the popup.
    final String timeTemplate = DateTimeHelper.chooseFormat(
            R.string.daily_detailed_time_pattern_ipad,
            R.string.daily_detailed_time_pattern_h24,
            context
    );
    currentTileTimeFormatter = new SimpleDateFormat(timeTemplate);
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Hides the app's top holder while this view exists; onDestroyView shows it again.
    updateVisibilityForTopHolder(false);
    // Must run before initLayerMode, which sets visibility on the views looked up here.
    initWeatherSeekBar(fragmentView);
    initLayerMode(wsiMap.getRasterLoopTimes());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    updateVisibilityForTopHolder(true);
    // Detaches the thumb listener so the bar stops calling updateSeekBarPopup on this destroyed
    // view.
    seekBar.setOnThumbTouchListener(null);
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Re-measures and re-places the Now label, because view widths change with orientation.
    initLayerMode(wsiMap.getRasterLoopTimes());
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      resetStatusBarColor();
    }
  }

  @Override
  public void onActiveRasterLayerTilesFrameChanged(final int frameIndex,
                                                   final int frameCount,
                                                   final long frameTime,
                                                   @Nullable final WSIRasterLayerLoopTimes wsiRasterLayerLoopTimes) {
    // Without loop times the slider is left as it is, but overlay visibility is still refreshed.
    if (null != wsiRasterLayerLoopTimes) {
      MLog.d.tagMsg(this, "frame changed idx=", frameIndex, " frameCnt=", frameCount,
          " frameTm=", getDebugTimeString(frameTime));

      setWeatherSeekBarProgress(frameTime, wsiRasterLayerLoopTimes);
    }

    mapView.getWSIMap().updateMapOverlaysVisibility(mapView);
  }

  @Override
  public void onActiveRasterLayerDataDisplayModeChanged(final WSIMapRasterLayerDataDisplayMode wsiMapRasterLayerDataDisplayMode) {
    super.onActiveRasterLayerDataDisplayModeChanged(wsiMapRasterLayerDataDisplayMode);
    // Keeps the play toggle in step when the mode changes elsewhere, for example after a Now label
    // click.
    updatePlayWeatherButton();
    mapView.getWSIMap().updateMapOverlaysVisibility(mapView);
  }

  @Override
  public void onActveRasterLayerLoopTimesChanged(final WSIRasterLayerLoopTimes wsiRasterLayerLoopTimes) {
    // A start of 0 or less counts as no loop yet and is ignored, so isNewRasterLayer stays true
    // until real times arrive.
    if (wsiRasterLayerLoopTimes.startMilli > 0) {
      initLayerMode(wsiRasterLayerLoopTimes);

      if (isNewRasterLayer) {
        setFrameToNowTime();
        isNewRasterLayer = false;
      }
    }
  }

  @Override
  public void onActiveRasterLayerChanged(final WSIMapRasterLayer activeRasterLayer) {
    // Makes the next valid loop-times callback jump the new layer to the current time.
    isNewRasterLayer = true;
  }

  private void updateVisibilityForTopHolder(final boolean isVisible) {
    if(rootView == null){
      return;
    }
    final View topHolderView = Ui.viewById(rootView, R.id.application_root_view_top_holder);
    if (null != topHolderView) {
      topHolderView.setVisibility(isVisible ?  View.VISIBLE : View.GONE);
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  protected void initWeatherSeekBar(final View rootView) {
    seekBar = Ui.viewById(rootView, R.id.weather_seekbar);
    popUpCarrotDown = Ui.viewById(rootView, R.id.popup);
    currentTimeTextPopUp = Ui.viewById(rootView, R.id.txt_popup);
    playButton = Ui.viewById(rootView, R.id.play_pause_switcher);
    nowLabel = Ui.viewById(rootView, R.id.now_label);
    nowLabelPoint = Ui.viewById(rootView, R.id.now_label_point);
    mapControlsHolder = Ui.viewById(rootView, R.id.map_controls_holder);
    pastFutureBtn = Ui.viewById(rootView, R.id.past_future_btn);
    if (pastFutureBtn != null) {
      pastFutureBtn.setVisibility(View.GONE);
    }
    // Each new view starts in static mode, matching the unchecked play toggle.
    getMapLayerSettings().setCurrentLayerDataDisplayMode(LayerDataDisplayMode.STATIC);

    // Checking the toggle starts looping and unchecking it returns to static; the map then reports
    // the mode change back through onActiveRasterLayerDataDisplayModeChanged.
    playButton.setOnCheckedChangeListener(
        (buttonView, isChecked) -> {
          final LayerDataDisplayMode newMode = isChecked ? LayerDataDisplayMode.LOOPING : LayerDataDisplayMode.STATIC;
          getMapLayerSettings().setCurrentLayerDataDisplayMode(newMode);
        }
    );

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {
        // Touching the bar during playback clicks the toggle off, so the loop stops and the drag
        // controls the frame.
        if (playButton.isChecked()) {
          playButton.performClick();
        }
      }

      @Override
      public void onProgressChanged(final SeekBar seekBar,
                                    final int progress,
                                    final boolean fromUser) {
        // Uses the bar's own progress over its max, so a user drag moves the map to the matching
        // time between the loop start and end. A programmatic setProgress follows the map's frame
        // and moves nothing.
        final float progressFactor = (float) seekBar.getProgress() / seekBar.getMax();
        final WSIRasterLayerLoopTimes currentTimes = wsiMap.getRasterLoopTimes();
        if (currentTimes != null) {
          // Example: start 0, end 3,600,000 and progress 25 of 100 give a factor of 0.25, so the
          // time is 900,000 ms into the loop.
          final long currentTime = (long)
              (currentTimes.startMilli
                  + (currentTimes.endMilli - currentTimes.startMilli) * progressFactor);

          if (fromUser) {
            wsiMap.setActiveRasterLayerTilesTime(currentTime);
          }
          updateSeekBarPopup();
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Touching the thumb moves and re-shows the popup without changing the frame.
    seekBar.setOnThumbTouchListener(this::updateSeekBarPopup);

    nowLabel.setHapticFeedbackEnabled(true);
    nowLabel.setOnClickListener((view) -> {
      view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
      // Stops looping before jumping, so playback cannot carry the map away from the current time.
      getMapLayerSettings().setCurrentLayerDataDisplayMode(LayerDataDisplayMode.STATIC);
      setFrameToNowTime();
    });

    seekBarBackground = Ui.viewById(mapControlsHolder, R.id.background);
    if (null != seekBarBackground) {
      // Consumes every touch on the control background so it never reaches the map underneath.
      seekBarBackground.setOnTouchListener((v, event) -> true);
    }
  }

  /**
   * Refreshes looping availability, because layer settings can change between calls.
   */
  private void initLayerMode(@Nullable final WSIRasterLayerLoopTimes loopTimes) {
    isLoopingAvailable = getMapLayerSettings().isLoopingAvailable();

    final int newVisibility = isLoopingAvailable ? View.VISIBLE : View.GONE;
    seekBarBackground.setVisibility(newVisibility);
    playButton.setVisibility(newVisibility);
    seekBar.setVisibility(newVisibility);
    nowLabel.setVisibility(newVisibility);
    nowLabelPoint.setVisibility(newVisibility);

    // Always re-shows the popup and restarts its three-second fade timer, even when the controls
    // were just hidden.
    updatePopUpVisibility();
    if (isLoopingAvailable) {
      // Posting defers placement until after layout, when the measured widths used by
      // updateNowLabelPosition are no longer 0.
      nowLabel.post(() -> {
        updateNowLabelPosition(loopTimes);
      });
    }
  }

  private void setWeatherSeekBarProgress(final long frameTime,
                                         @Nullable final WSIRasterLayerLoopTimes wsiRasterLayerLoopTimes) {
    if (null == wsiRasterLayerLoopTimes) {
      return;
    }

    // A zero span would divide by zero in getSeekBarProgress, so such loops leave the bar
    // untouched.
    final double time_diff = wsiRasterLayerLoopTimes.endMilli - wsiRasterLayerLoopTimes.startMilli;
    if (time_diff == 0) {
      return;
    }

    final int progress = getSeekBarProgress(frameTime, wsiRasterLayerLoopTimes.startMilli, time_diff);
    // A different hashCode counts as a new loop, which re-places the Now label and forces a
    // progress update.
    final boolean isNewLoop = previousLoopHash != wsiRasterLayerLoopTimes.hashCode();
    if (isNewLoop) {
      previousLoopHash = wsiRasterLayerLoopTimes.hashCode();
      if (isLoopingAvailable) {
        updateNowLabelPosition(wsiRasterLayerLoopTimes);
      }
    }
    // In static mode on the same loop the progress is not pushed, so the thumb stays where the
    // user dropped it and does not snap to the frame's time.
    if (isNewLoop || currentLayerDataDisplayMode == WSIMapRasterLayerDataDisplayMode.LOOPING) {

      final SimpleDateFormat format = new SimpleDateFormat("EEE hh:mm");
      ALog.d.memory(this,
          getContext(),
          "setFrame progress=", progress, " frameTm=", format.format(frameTime),
          " frameIdx=", wsiMap.getFrameIndexAt(frameTime),
          " frameCnt=", wsiMap.getFrameCount());

      // Fires onProgressChanged with fromUser false, which refreshes the popup but sets no map
      // time.
      seekBar.setProgress(progress);
      updateSeekBarTimeText(frameTime);
    }
  }

  private int getSeekBarProgress(final long timeMilli, final long startTimeMilli, final double diff) {
    // Example: time 1,800,000, start 0, diff 3,600,000 and max 100 give 50. Times outside the loop
    // give values below 0 or above max.
    return (int) Math.round((timeMilli - startTimeMilli) * seekBar.getMax() / diff);
  }

  private void updateSeekBarPopup() {
    updatePopUpPosition();
    updatePopUpVisibility();

    seekBar.updateThumbIcon();
  }

  private void updatePopUpPosition() {
    final Rect thumbBounds = seekBar.getThumb().getBounds();
    final ConstraintLayout.LayoutParams popupLayoutParams =
            (ConstraintLayout.LayoutParams) popUpCarrotDown.getLayoutParams();

    // Centers the popup on the thumb. Example: thumb center 300 and popup width 40 give a start
    // margin of 280.
    popupLayoutParams.setMarginStart(thumbBounds.centerX() - (popUpCarrotDown.getMeasuredWidth() / 2));
    popUpCarrotDown.setLayoutParams(popupLayoutParams);
  }

  private void updatePopUpVisibility() {
    // showing
    currentTimeTextPopUp.setVisibility(View.VISIBLE);
    // Restoring alpha 1 with a null listener replaces any fade listener that would still set the
    // view to GONE at its end.
    currentTimeTextPopUp.animate().alpha(VISIBLE_ALPHA).setListener(null);
    currentTimeTextPopUp.clearAnimation();
    // Removing and re-posting restarts the three-second timer, so repeated updates keep the popup
    // visible.
    currentTimeTextPopUp.removeCallbacks(fadeOutAction);
    currentTimeTextPopUp.postDelayed(fadeOutAction, FADEOUT_POPUP_DURATION_MS);

    popUpCarrotDown.setVisibility(View.VISIBLE);
    popUpCarrotDown.animate().alpha(VISIBLE_ALPHA).setListener(null);
    popUpCarrotDown.clearAnimation();
    popUpCarrotDown.removeCallbacks(fadeOutAction);
    popUpCarrotDown.postDelayed(fadeOutAction, FADEOUT_POPUP_DURATION_MS);
  }

  private void updateSeekBarTimeText(final long currentTileTime) {
    // A time of 0 shows the no-current-time string instead of a formatted date.
    if (0 != currentTileTime) {
      currentTimeTextPopUp.setText(getTimeString(currentTileTime));
    } else {
      currentTimeTextPopUp.setText(R.string.no_current_time_text);
    }
  }

  /**
   * Posted on both popup views and fades both each time it runs; each view's removeCallbacks only
   * cancels the copy posted on that view.
   */
  private final Runnable fadeOutAction = new Runnable() {
    @Override
    public void run() {
      currentTimeTextPopUp.clearAnimation();
      currentTimeTextPopUp.animate().setDuration(POPUP_VISIBILITY_DURATION_MS).alpha(INVISIBLE_ALPHA).setListener(
                    new AnimatorListenerAdapter() {
                      @Override
                      public void onAnimationEnd(final Animator animation) {
                        currentTimeTextPopUp.setVisibility(View.GONE);
                      }
                    });

      popUpCarrotDown.clearAnimation();
      popUpCarrotDown.animate().setDuration(POPUP_VISIBILITY_DURATION_MS).alpha(INVISIBLE_ALPHA).setListener(
          new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
              popUpCarrotDown.setVisibility(View.GONE);
            }
          });
    }
  };

  private void updateNowLabelPosition(@Nullable final WSIRasterLayerLoopTimes wsiRasterLayerLoopTimes) {
    final int progress;
    if (null != wsiRasterLayerLoopTimes) {
      final double time_diff = wsiRasterLayerLoopTimes.endMilli - wsiRasterLayerLoopTimes.startMilli;
      // Measures the current clock time against the loop, so the marker shows where now falls on
      // the track.
      progress = getSeekBarProgress(System.currentTimeMillis(), wsiRasterLayerLoopTimes.startMilli, time_diff);
    } else {
      progress = MAX_PROGRESS / 2;
    }

    // Only the upper end is capped, so a now past the loop end pins the marker at 100.
    final int nowPosition = (progress > MAX_PROGRESS) ? MAX_PROGRESS : progress;

    // The secondary progress draws the now point on the track itself.
    seekBar.setSecondaryProgress(nowPosition);

    nowLabel.setVisibility(View.VISIBLE);
    nowLabelPoint.setVisibility(View.VISIBLE);
    // place the Now label over the now point of the seekbar track
    final int seekBarWidthWithoutPadding = seekBar.getMeasuredWidth()
        - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
    // Example: width 600 with 20 padding on each side leaves 560. Position 50 of 100 gives 280,
    // and with a label width of 60 the margin is 280 - 30 + 20 = 270.
    final int newMarginStart = seekBarWidthWithoutPadding * nowPosition / seekBar.getMax()
        - nowLabel.getMeasuredWidth() / 2 + seekBar.getPaddingLeft();

    final ConstraintLayout.LayoutParams nowLabelUpdateLayoutParams =
        (ConstraintLayout.LayoutParams) nowLabel.getLayoutParams();
    nowLabelUpdateLayoutParams.setMarginStart(newMarginStart);
    nowLabel.setLayoutParams(nowLabelUpdateLayoutParams);
  }

  private void setFrameToNowTime() {
    previousLoopHash = 0; // if we set frame to now time we force previousLoopHash reset to reset position of the NOW label
    // The map then reports the frame change, and because the hash is 0 setWeatherSeekBarProgress
    // pushes progress even in static mode.
    wsiMap.setActiveRasterLayerTilesTime(System.currentTimeMillis());
  }

  private void updatePlayWeatherButton() {
    // setChecked fires the toggle's listener, which writes the same mode back to the layer
    // settings.
    playButton.setChecked(
        WSIMapRasterLayerDataDisplayMode.LOOPING == currentLayerDataDisplayMode);
  }

  private String getDebugTimeString(final long milliTime) {
    return getTimeString(DEBUG_TIME_STRING_FORMAT, milliTime);
  }

  private String getTimeString(final long milliTime) {
    return getTimeString(currentTileTimeFormatter, milliTime);
  }

  private String getTimeString(final SimpleDateFormat formatter, final long milliTime) {
    // The long is boxed to a Number, which DateFormat.format reads as epoch milliseconds.
    return formatter.format(milliTime);
  }

  private void debugLoopingStart() {
    // Stores the current time and the bytes received so far by this app's uid in the static
    // counters.
    prevStartMilli = System.currentTimeMillis();
    prevRcvBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
  }
}
