/*
 * Tests the map page and alert map fragments on a full activity. A TileServer is started once for
 * the class, and before each test its scheme and authority are written into the overlay data
 * domain setting. startHome builds the activity and waits until the home page's raster loop times
 * are known, since most checks need a loaded loop. Helpers advance the main looper by set times,
 * click and idle, find a view by its text, drag between views, and poll conditions while loading
 * finishes. The tests cover the loop controls, time modes, the lightning callout, the layer panel
 * and quick pick editor, full screen, a video ad and the alert map.
 */
package com.belronor.android.weather.ui.fragment.mapfragments;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.settings.location.GeoPoint;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.map.quickpicks.QuickPick;
import com.belronor.android.framework.map.quickpicks.WSIMapQuickPicksSettings;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WSIMasterActivity;
import com.belronor.mapsdk.map.GeoDataType;
import com.belronor.mapsdk.map.WSIMapImpl;
import com.belronor.mapsdk.map.WSIMapType;
import com.belronor.mapsdk.map.WSIRasterLayerLoopTimes;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.overlaydataprovider.WSIMapOverlayDataProviderSettings;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;
import com.belronor.wxlib.utils.DateTimeHelper;
import com.belronor.wxlib.utils.TimeZoneMapper;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weather.pangea.animation.Animator;
import com.weather.pangea.server.TileServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screens on the running host, their map loaded from the tile server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class WSIMapPageFragmentTest {

    /**
     * Shared by every test; started once before the class and closed after it.
     */
    private static TileServer sTileServer;

    private WSIMasterActivity mActivity;

    @BeforeClass
    public static void startTileServer() throws Exception {
        sTileServer = TileServer.start();
    }

    @AfterClass
    public static void stopTileServer() {
        sTileServer.close();
    }

    @Before
    public void pointTheMapAtTheTileServer() {
        URI root = URI.create(sTileServer.getRoot());
        // Any path of the server root is dropped, and only scheme and host with port are stored.
        // This runs before startHome builds the activity in each test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(WSIMapOverlayDataProviderSettings.KEY_TESSERA_DOMAIN, root.getScheme() + "://" + root.getAuthority())
                .commit();
    }

    @Test
    public void homeIsTheMapPageWithItsLoopFromTheTileServer() {
        WSIMapPageFragment page = startHome();
        assertEquals(DestinationEndPoint.HOME.name(), page.getTag());
        // More than one frame shows that the loop loaded from the tile server.
        assertTrue(page.wsiMap.getFrameCount() > 1);
        for (int id : new int[]{R.id.weather_seekbar, R.id.play_pause_switcher, R.id.now_label, R.id.past_future_btn,
                R.id.layer_button, R.id.qp_view, R.id.full_screen_button}) {
            assertEquals(View.VISIBLE, page.getView().findViewById(id).getVisibility());
        }
        // The layer selector panel starts hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.layer_selector_container).getVisibility());
    }

    @Test
    public void playPausesDraggingShowsTheFramesTimeAndNowGoesToTheCurrentFrame() {
        WSIMapPageFragment page = startHome();
        View view = page.getView();
        // The loop animator is reached through the map implementation so its frame and play state
        // can be read.
        Animator loop = ((WSIMapImpl) page.wsiMap).getLoopAnimator();
        CheckBox play = view.findViewById(R.id.play_pause_switcher);
        SeekBar slider = view.findViewById(R.id.weather_seekbar);
        int last = page.wsiMap.getFrameCount() - 1;
        // the past loop starts at its current frame, the last
        assertEquals(last, loop.getCurrentFrame());
        // At the last frame the slider stands at its maximum.
        assertEquals(slider.getMax(), slider.getProgress());

        click(play);
        assertTrue(loop.isPlaying());
        idle(loop.getPlayRate());
        // Playing from the last frame wraps to frame 0 after one play-rate interval of looper
        // time, and the slider follows to 0.
        assertEquals(0, loop.getCurrentFrame());
        assertEquals(0, slider.getProgress());
        click(play);
        assertTrue(!loop.isPlaying());
        idle(loop.getPlayRate());
        // While paused, a further interval leaves the frame at 0.
        assertEquals(0, loop.getCurrentFrame());

        // a finger put down a quarter along the slider shows the frame there and its time
        click(play);
        // x lies a quarter of the way along the track inside the padding. For width 300 with
        // padding 15 on each side, x = 15 + 270 / 4 = 82.
        int x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) / 4;
        long time = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        // A down and up at the same spot make a tap on the track.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        // The touch paused the loop, which had just been set playing.
        assertTrue(!play.isChecked() && !loop.isPlaying());
        WSIRasterLayerLoopTimes loopTimes = page.wsiMap.getRasterLoopTimes();
        // The expected frame is the one at a quarter of the loop's time span, found through the
        // map's own lookup.
        int frame = page.wsiMap.getFrameIndexAt(loopTimes.startMilli + (loopTimes.endMilli - loopTimes.startMilli) / 4);
        assertEquals(frame, loop.getCurrentFrame());
        // The popup shows that frame's time, startMilli plus frame times stepMilli, in the page's
        // format.
        assertEquals(frameTimeFormat().format(loopTimes.startMilli + frame * loopTimes.stepMilli),
                ((TextView) view.findViewById(R.id.txt_popup)).getText().toString());

        // Tapping the now label returns to the last frame and the slider's maximum.
        click(view.findViewById(R.id.now_label));
        assertEquals(last, loop.getCurrentFrame());
        assertEquals(slider.getMax(), slider.getProgress());
    }

    @Test
    public void pastFutureButtonCyclesTheTimeModeAndTheLoop() {
        WSIMapPageFragment page = startHome();
        View button = page.getView().findViewById(R.id.past_future_btn);
        long minute = 60_000L;
        // The default past loop steps ten minutes per frame.
        assertEquals(10 * minute, page.wsiMap.getRasterLoopTimes().stepMilli);

        click(button);
        // Each press reloads the loop, so the test waits for the new hourly step instead of
        // reading it at once.
        waitFor(() -> page.wsiMap.getRasterLoopTimes() != null && page.wsiMap.getRasterLoopTimes().stepMilli == 60 * minute);
        assertEquals("FUTURE", page.getPreferences().getString(page.LOOP_MODE_KEY, null));
        // The future loop ends more than six hours ahead.
        assertTrue(page.wsiMap.getRasterLoopTimes().endMilli > System.currentTimeMillis() + 6 * 60 * minute);

        click(button);
        waitFor(() -> page.wsiMap.getRasterLoopTimes() != null
                && page.wsiMap.getRasterLoopTimes().startMilli < System.currentTimeMillis() - 100 * minute);
        // PAST_FUTURE reaches back over 100 minutes and still ends more than six hours ahead.
        assertEquals("PAST_FUTURE", page.getPreferences().getString(page.LOOP_MODE_KEY, null));
        assertTrue(page.wsiMap.getRasterLoopTimes().endMilli > System.currentTimeMillis() + 6 * 60 * minute);

        click(button);
        waitFor(() -> page.wsiMap.getRasterLoopTimes() != null
                && page.wsiMap.getRasterLoopTimes().endMilli <= System.currentTimeMillis());
        // The third press returns to PAST: the loop ends by now, and the ten-minute step is back.
        assertEquals("PAST", page.getPreferences().getString(page.LOOP_MODE_KEY, null));
        assertEquals(10 * minute, page.wsiMap.getRasterLoopTimes().stepMilli);
    }

    @Test
    public void aTapOnLightningOpensItsCallout() {
        WSIMapPageFragment page = startHome();
        // Turns on the Lightning quick pick; withText requires exactly one view with that text.
        click(withText(page.getView().findViewById(R.id.qp_view), "Lightning"));
        // The Mapbox view is the first child of the page's map container; the callout later
        // becomes the second.
        MapView mapboxView = (MapView) page.mapView.getChildAt(0);
        MapboxMap[] map = new MapboxMap[1];
        // getMapAsync stores the map in a one-element array so the lambdas below can read it once
        // it is set.
        mapboxView.getMapAsync(mapboxMap -> map[0] = mapboxMap);
        RectF bounds = new RectF(0, 0, mapboxView.getWidth(), mapboxView.getHeight());
        // the strikes are where the stand-in's weather is stormy now: the world is looked at in quarters
        for (int side = 0; side < 4 && (map[0] == null || map[0].queryRenderedFeatures(bounds).isEmpty()); side++) {
            waitFor(() -> map[0] != null);
            map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, side * 90 - 135), 1));
            // Each position gets five seconds of wall time before the next one.
            long end = System.currentTimeMillis() + 5_000;
            waitFor(() -> !map[0].queryRenderedFeatures(bounds).isEmpty() || System.currentTimeMillis() > end);
        }
        // The first rendered feature is taken as a strike, and its point is turned into screen
        // pixels for the tap.
        Point strike = (Point) map[0].queryRenderedFeatures(bounds).get(0).geometry();
        PointF pixel = map[0].getProjection().toScreenLocation(new LatLng(strike.latitude(), strike.longitude()));
        long time = SystemClock.uptimeMillis();
        mapboxView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0));
        mapboxView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
        ShadowLooper.idleMainLooper();

        // The tap adds a text view as the map container's second child.
        assertEquals(2, page.mapView.getChildCount());
        String callout = ((TextView) page.mapView.getChildAt(1)).getText().toString();
        assertTrue(callout, callout.startsWith("Lightning at "));
    }

    @Test
    public void settingsPanelAndQuickPicksChooseTheLayerAndTheEditorKeepsADrag() {
        WSIMapPageFragment page = startHome();
        View view = page.getView();
        // Layer settings are read for the page's settingsMode, the set the panel changes.
        WSIMapRasterLayerOverlaySettings layers = WSIApp.from(mActivity).getSettingsManager()
                .getMapSettings(WSIMapRasterLayerOverlaySettings.class, page.settingsMode);

        view.findViewById(R.id.layer_button).performClick();
        // 600 ms of looper time passes before the panel's visibility is checked.
        idle(600);
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.layer_selector_container).getVisibility());
        // The quick pick bar hides while the panel is open.
        assertEquals(View.GONE, view.findViewById(R.id.qp_view).getVisibility());
        ViewPager pages = mActivity.findViewById(R.id.layer_view_pager);
        // The loop object before the layer change, compared by identity below.
        Object radarLoop = page.wsiMap.getRasterLoopTimes();
        click(withText(pages.getChildAt(0), "Clouds"));
        assertEquals("clouds", layers.getCurrentLayer().getLayerIdentifier());
        // the map shows the new layer: its loop loads anew (it may have loaded already)
        assertNotSame(radarLoop, page.wsiMap.getRasterLoopTimes());
        // Waits for the clouds loop to load before working the editor.
        waitFor(() -> page.wsiMap.getRasterLoopTimes() != null);

        // the editor: the radar quick pick dragged from the first position to the last is kept there
        ViewGroup dropAreas = view.findViewById(R.id.drop_area_container);
        // The child of the first drop area is dragged onto the fifth drop area, index 4.
        drag(((ViewGroup) dropAreas.getChildAt(0)).getChildAt(0), dropAreas.getChildAt(4));
        SparseArray<QuickPick> stored = WSIApp.from(mActivity).getSettingsManager()
                .getSettings(WSIMapQuickPicksSettings.class).getQuickPicks();
        // Stored quick picks are keyed by position: position 0 is now empty and position 4 holds
        // Radar.
        assertEquals(null, stored.get(0));
        assertEquals("Radar", stored.get(4).getTitle(mActivity));

        view.findViewById(R.id.layer_button).performClick();
        idle(600);
        assertEquals(View.GONE, mActivity.findViewById(R.id.layer_selector_container).getVisibility());
        ViewGroup bar = view.findViewById(R.id.qp_view);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Closing the panel brings the bar back with Radar as its last child, and a tap on it
        // switches back to the radar layer.
        assertEquals("Radar", ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
        click(withText(bar, "Radar"));
        assertEquals("radar", layers.getCurrentLayer().getLayerIdentifier());
    }

    @Test
    public void fullScreenTogglesThroughTheNavigator() {
        WSIMapPageFragment page = startHome();
        View topAdHolder = mActivity.findViewById(R.id.application_root_view_advertising_top_holder);

        page.getView().findViewById(R.id.full_screen_button).performClick();
        idle(200);
        WSIMapPageFragment fullScreen = (WSIMapPageFragment) currentScreen();
        // Full screen replaces home rather than stacking on it: a new fragment with the HOME tag
        // and no back stack entry.
        assertNotEquals(page, fullScreen);
        assertTrue(fullScreen.isFullScreenMode);
        assertEquals(DestinationEndPoint.HOME.name(), fullScreen.getTag());
        assertEquals(0, mActivity.getSupportFragmentManager().getBackStackEntryCount());
        // The top ad holder is hidden in full screen.
        assertEquals(View.GONE, topAdHolder.getVisibility());
        // the settings panel, kept by the host, reaches the full screen page
        fullScreen.getView().findViewById(R.id.layer_button).performClick();
        idle(600);
        click(withText(((ViewPager) mActivity.findViewById(R.id.layer_view_pager)).getChildAt(0), "Clouds"));
        // Choosing Clouds in the panel sets the full screen page's map type to raster layers.
        assertEquals(WSIMapType.RASTER_LAYERS, fullScreen.currentWsiMapType);

        fullScreen.getView().findViewById(R.id.full_screen_button).performClick();
        idle(200);
        // A second toggle brings back a page that is not full screen, with the top ad holder
        // visible again.
        assertTrue(!((WSIMapPageFragment) currentScreen()).isFullScreenMode);
        assertEquals(View.VISIBLE, topAdHolder.getVisibility());
    }

    /** In the photo theme full screen hides the bottom banner, or on a page without one the top bar. */
    @Test
    public void fullScreenOfAPageWithoutBannerHidesTheTopBarInThePhotoTheme() {
        // Edits the in-memory defaults before startHome builds the activity.
        Properties defaults = WSIApp.from(RuntimeEnvironment.getApplication()).getSettingsManager().getDefaults();
        defaults.setProperty("ui_theme", "PHOTO");
        defaults.setProperty("page.home.banner_ad", "false");
        WSIMapPageFragment page = startHome();

        page.getView().findViewById(R.id.full_screen_button).performClick();
        idle(200);

        // The whole top holder is gone, not only an ad.
        assertEquals(View.GONE, mActivity.findViewById(R.id.application_root_view_top_holder).getVisibility());
    }

    @Test
    public void aMutedVideoAdShowsItsPlayerAndHidesItWhenItEnds() {
        Properties defaults = WSIApp.from(RuntimeEnvironment.getApplication()).getSettingsManager().getDefaults();
        defaults.setProperty("page.map.video_ad", "1");
        defaults.setProperty("video_ads_url", "https://ads.example/vast.xml");
        mActivity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        // With the video ad set, the map screen's player is visible right after setup.
        View player = currentScreen().getView().findViewById(R.id.fragment_video_ad_content);
        assertEquals(View.VISIBLE, player.getVisibility());
        idle(500);

        // away and back half way through it, the page's new view plays the ad anew, undisturbed by the old player
        shadowOf(mActivity).clickMenuItem(DestinationEndPoint.LOCATIONS.ordinal());
        ShadowLooper.idleMainLooper();
        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The page's new view has its own player, which is looked up again.
        player = currentScreen().getView().findViewById(R.id.fragment_video_ad_content);
        assertEquals(View.VISIBLE, player.getVisibility());
        idle(900);
        // 900 ms after returning, the new player is still fully opaque, and 1000 ms later it is
        // gone.
        assertEquals(1f, player.getAlpha(), 0f);
        idle(1000);
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void alertMapTurnsOnAndKeepsTheLightningOverlaysAndShowsOnlyTheTimeControls() {
        startHome();
        shadowOf(mActivity).clickMenuItem(DestinationEndPoint.ALERT_MAP.ordinal());
        // The alert map opens over home from the menu.
        WSIMapAlertFragment alertMap = (WSIMapAlertFragment) currentScreen();
        waitFor(() -> alertMap.wsiMap.getRasterLoopTimes() != null);

        WSIMapGeoDataOverlaySettings stored = new WSIMapGeoDataOverlaySettings(mActivity, alertMap.settingsMode);
        for (GeoOverlay overlay : stored.getGeoOverlays().getAvailableGeoOverlays()) {
            // Every available geo overlay is enabled exactly when it is a lightning overlay, as
            // stored for the alert map's settings mode.
            assertEquals(overlay.getType() == GeoDataType.LIGHTNING, stored.isGeoOverlayEnabled(overlay));
        }
        View view = alertMap.getView();
        for (int id : new int[]{R.id.weather_seekbar, R.id.play_pause_switcher, R.id.now_label}) {
            assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, view.findViewById(R.id.past_future_btn).getVisibility());
        // The alert map's layout has no layer button at all, so findViewById returns null.
        assertEquals(null, view.findViewById(R.id.layer_button));
        View topHolder = mActivity.findViewById(R.id.application_root_view_top_holder);
        // The top holder is hidden while the alert map shows and comes back after the back press.
        assertEquals(View.GONE, topHolder.getVisibility());
        // its loop plays, a frame each half second, and the slider following it moves no frame again
        Animator loop = ((WSIMapImpl) alertMap.wsiMap).getLoopAnimator();
        int frame = loop.getCurrentFrame();
        click(view.findViewById(R.id.play_pause_switcher));
        // With DEBUG set, the WSIMapAlertFragment log is counted; clearing it first limits the
        // count to the next half second.
        AppConfigInfo.DEBUG = true;
        ShadowLog.clear();
        idle(500);
        // One half-second step advances one frame and wraps: from the last of 8 frames, (7 + 1) %
        // 8 = 0.
        assertEquals((frame + 1) % loop.getFrameCount(), loop.getCurrentFrame());
        // Exactly one frame changed message means the slider following the loop did not move the
        // frame again.
        assertEquals(1, ShadowLog.getLogsForTag("WSIMapAlertFragment").stream()
                .filter(item -> item.msg.startsWith("frame changed")).count());

        mActivity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(currentScreen() instanceof WSIMapPageFragment);
        assertEquals(View.VISIBLE, topHolder.getVisibility());
    }

    private WSIMapPageFragment startHome() {
        mActivity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        WSIMapPageFragment page = (WSIMapPageFragment) currentScreen();
        // The home page's loop times stay null until loading finishes.
        waitFor(() -> page.wsiMap.getRasterLoopTimes() != null);
        return page;
    }

    private Fragment currentScreen() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.application_root_view_content);
    }

    /** How the map page shows a frame's time: the user's clock, in the current location's time zone. */
    private SimpleDateFormat frameTimeFormat() {
        // DateTimeHelper.chooseFormat picks between the two resource time patterns.
        SimpleDateFormat format = new SimpleDateFormat(DateTimeHelper.chooseFormat(
                R.string.daily_detailed_time_pattern_ipad, R.string.daily_detailed_time_pattern_h24, mActivity));
        GeoPoint place = WSIApp.from(mActivity).getSettingsManager().getSettings(WSIAppLocationsSettings.class)
                .getCurrentLocation().getGeoPoint();
        // The time zone comes from the current location's latitude and longitude, not from the
        // device zone.
        format.setTimeZone(TimeZone.getTimeZone(TimeZoneMapper.latLngToTimezoneID(place.latitude, place.longitude)));
        return format;
    }

    private static void idle(long millis) {
        // Advances Robolectric's main looper clock by millis and runs whatever falls due, without
        // real waiting.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void click(View view) {
        view.performClick();
        // Runs posted work after the click so its effects are visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /** The view under the parent that shows the text. */
    private static View withText(View parent, String text) {
        ArrayList<View> found = new ArrayList<>();
        parent.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Fails unless exactly one view matches, so an ambiguous label cannot select the wrong
        // view.
        assertEquals(text, 1, found.size());
        return found.get(0);
    }

    /** A finger put on the view, moved onto the target and lifted there. */
    private static void drag(View view, View target) {
        int[] to = new int[2];
        target.getLocationOnScreen(to);
        long time = SystemClock.uptimeMillis();
        // Both events go to the dragged view: the down at (1, 1) in its own coordinates, the up at
        // the target's screen position plus one pixel.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to[0] + 1, to[1] + 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the loading threads run until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 200 rounds of 50 ms of looper time plus 50 ms of real sleep, about ten seconds of
        // wall time, so loading off the main looper can finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            SystemClock.sleep(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
