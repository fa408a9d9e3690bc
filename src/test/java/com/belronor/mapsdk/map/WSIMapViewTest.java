/*
 * Drives a real map view inside a Robolectric activity against a local tile server, and checks
 * what the map reports through its listener. Setup writes the server's scheme and authority into
 * preferences before the map starts, so the overlay data provider settings read that domain. Each
 * test then moves time, modes, refreshes or taps, and runs the main looper to deliver the results.
 * Data and tiles arrive from other threads, so tests poll with await until a listener list grows
 * or a layer state changes. RecordingListener keeps every callback in arrival order, and
 * assertions read the latest entry.
 */
package com.belronor.mapsdk.map;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.overlaydataprovider.WSIMapOverlayDataProviderSettings;
import com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.weather.pangea.layer.LayerLoadingState;
import com.weather.pangea.layer.tile.AbstractTileLayer;
import com.weather.pangea.render.GraphicsLayerRenderer;
import com.weather.pangea.server.TileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A {@link WSIMapView} in an activity, set up as a map screen does, on the tile server and Mapbox
 * stand-ins; the map settings come through the app's settings manager.
 */
@RunWith(RobolectricTestRunner.class)
public class WSIMapViewTest {

    /**
     * Settings mode passed to init; the tests read the same mode's settings from the app's
     * settings manager, so changes made there reach this map.
     */
    private static final int MODE = 1;
    private static final long MINUTE = 60_000L;

    /**
     * Under Robolectric the application is the app's own class; the cast fails if the manifest
     * names another one.
     */
    private final WSIApp mApp = (WSIApp) RuntimeEnvironment.getApplication();
    private final RecordingListener mListener = new RecordingListener();
    private TileServer mServer;
    private WSIMapView mMapView;
    private WSIMapImpl mMap;
    /** When the map was set up: the server computed the frames between then and now. */
    private long mStartMilli;

    @Before
    public void showMap() throws Exception {
        // Taken before the server starts, so any frame the server computes lies after this instant
        // minus one step.
        mStartMilli = System.currentTimeMillis();
        mServer = TileServer.start();
        URI root = URI.create(mServer.getRoot());
        // Synchronous commit, not apply: init below reads the domain, and it must already be
        // stored.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString(
                WSIMapOverlayDataProviderSettings.KEY_TESSERA_DOMAIN, root.getScheme() + "://" + root.getAuthority())
                .commit();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mMapView = new WSIMapView(activity);
        activity.setContentView(mMapView);
        // Loading loop times begins here; they arrive asynchronously.
        mMapView.init(MODE, mListener, activity.getLifecycle());
        mMap = (WSIMapImpl) mMapView.getWSIMap();
        // Exactly one loop-times callback means the first capability fetch has completed; later
        // tests count from this baseline.
        await(() -> mListener.mLoopTimes.size() == 1);
    }

    @After
    public void stopServer() {
        // Closes the per-test server; the next test's setup starts a new one.
        mServer.close();
    }

    /**
     * The radar's observed product (the stand-in's: 12 frames, 10 minutes apart, the last before
     * now) gives the loop.
     */
    @Test
    public void loopTimesAndFrameCountComeFromTheServersCapabilityOfTheCurrentLayer() {
        assertEquals(1, mListener.mReady);
        assertEquals(Collections.singletonList("radar_obs"), mListener.mRasterLayers.get(0).getProductIds());
        WSIRasterLayerLoopTimes loopTimes = mMap.getRasterLoopTimes();
        assertEquals(mListener.mLoopTimes.get(0), loopTimes);
        assertEquals(12, mMap.getFrameCount());
        assertEquals(10 * MINUTE, loopTimes.stepMilli);
        // Twelve frames at a 10-minute step span 11 steps, which is 110 minutes from first to
        // last.
        assertEquals(110 * MINUTE, loopTimes.endMilli - loopTimes.startMilli);
        // The last frame is at or before now and within one step before setup began.
        assertTrue(loopTimes.endMilli <= System.currentTimeMillis()
                && loopTimes.endMilli > mStartMilli - 10 * MINUTE);
    }

    /**
     * A time moves the map to the nearest frame; looping then steps to the next frame.
     */
    @Test
    public void tilesTimeMovesToTheFrameAtThatTimeAndLoopingStepsOn() {
        WSIRasterLayerLoopTimes loopTimes = mMap.getRasterLoopTimes();
        long frameTime = loopTimes.startMilli + 3 * loopTimes.stepMilli;

        // Frame 3 is 2 minutes away and frame 4 is 8 minutes away, so the nearest frame is 3.
        mMap.setActiveRasterLayerTilesTime(frameTime + 2 * MINUTE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mMap.getFrameIndexAt(frameTime + 2 * MINUTE));
        // The reported frame time is the frame's own time, not the requested one.
        assertEquals("3/12 at " + frameTime, last(mListener.mFrames));

        mApp.getSettingsManager().getMapSettings(WSIMapRasterLayerOverlaySettings.class, MODE)
                .setCurrentLayerDataDisplayMode(LayerDataDisplayMode.LOOPING);
        // The settings change reaches the map through its settings listener; the mode callback
        // fires synchronously, before any idling.
        assertEquals(WSIMapRasterLayerDataDisplayMode.LOOPING, last(mListener.mDataModes));
        // Advancing the looper by one play-rate interval lets the animator make exactly one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mMap.getLoopAnimator().getPlayRate()));
        assertEquals("4/12 at " + (frameTime + loopTimes.stepMilli), last(mListener.mFrames));
    }

    /**
     * A move back to a frame whose tiles are loaded, which posts no loaded event, still reaches the
     * renderer's graphics: the engine has the new time to draw.
     */
    @Test
    public void aMoveToALoadedFrameReachesTheRenderersGraphics() throws Exception {
        AbstractTileLayer<?> layer = activeLayer();
        WSIRasterLayerLoopTimes loopTimes = mMap.getRasterLoopTimes();
        // Loads the last frame and then the one before it, so the last frame's tiles are already
        // loaded when the map returns to it below.
        for (long frameTime : new long[] {loopTimes.endMilli, loopTimes.endMilli - loopTimes.stepMilli}) {
            mMap.setActiveRasterLayerTilesTime(frameTime);
            await(() -> layer.getLoadingState() == LayerLoadingState.LOADED);
        }
        // No more tiles come; the engine draws a frame, which clears its layers' change flags.
        mServer.close();
        // Lets any posted work from the final load run before the draw.
        shadowOf(Looper.getMainLooper()).idle();
        GraphicsLayerRenderer renderer = (GraphicsLayerRenderer) layer.getRenderer();
        // Any draw call works here; the small size only makes the engine run a frame.
        renderer.getMapGraphics().drawEx(0, 0, 1, 1, 1);

        // No tile request follows, because the frame is loaded and the server is closed, so only
        // the time change can mark the layer for rendering.
        mMap.setActiveRasterLayerTilesTime(loopTimes.endMilli);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LayerLoadingState.LOADED, layer.getLoadingState());
        // True only if moving time alone flagged the layer as changed after the draw.
        assertTrue(renderer.isRenderNeeded());
    }

    /**
     * A refresh whose frames have moved on keeps the frame shown at its time, under its new index.
     */
    @Test
    public void aRefreshWithMovedFramesKeepsShowingTheFramesTime() throws Exception {
        WSIRasterLayerLoopTimes loopTimes = mMap.getRasterLoopTimes();
        long frameTime = loopTimes.startMilli + 3 * loopTimes.stepMilli;
        mMap.setActiveRasterLayerTilesTime(frameTime);
        // Later fetches from the server see frames shifted one step forward.
        mServer.advanceClock(loopTimes.stepMilli);

        // A pause then resume refreshes the capability, which produces a second loop-times
        // callback.
        mMap.pause();
        mMap.resume();
        await(() -> mListener.mLoopTimes.size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        // If the new start is one step later, the frame 3 steps after the old start has index 2.
        long index = (frameTime - last(mListener.mLoopTimes).startMilli) / loopTimes.stepMilli;
        assertEquals(index + "/12 at " + frameTime, last(mListener.mFrames));
        // The animator must also hold the new index, or looping would resume from the old
        // position.
        assertEquals(index, mMap.getLoopAnimator().getCurrentFrame());
    }

    /**
     * FUTURE shows the radar's forecast product: hourly frames from the current hour's.
     */
    @Test
    public void switchingPastToFutureChangesTheProductsAndTheLoopTimes() throws Exception {
        mMap.setActiveRasterLayerTimeDisplayMode(WSIMapRasterLayerTimeDisplayMode.FUTURE);
        // A mode change refetches the capability for the forecast product, so loop times arrive a
        // second time.
        await(() -> mListener.mLoopTimes.size() == 2);

        assertEquals(WSIMapRasterLayerTimeDisplayMode.FUTURE, last(mListener.mTimeModes));
        assertEquals(Collections.singletonList("radar_fcst"), last(mListener.mRasterLayers).getProductIds());
        WSIRasterLayerLoopTimes loopTimes = mMap.getRasterLoopTimes();
        assertEquals(60 * MINUTE, loopTimes.stepMilli);
        assertEquals(12, mMap.getFrameCount());
        // The first forecast frame is the current hour's, so it lies no more than 60 minutes
        // before setup.
        assertTrue(loopTimes.startMilli <= System.currentTimeMillis()
                && loopTimes.startMilli > mStartMilli - 60 * MINUTE);
    }

    /**
     * A tap on a lightning strike opens a LIGHTNING callout; a tap where nothing is closes it and
     * opens none.
     */
    @Test
    public void tapOnALightningOverlayOpensItsCalloutAndATapOnEmptyMapNone() throws Exception {
        WSIMapGeoDataOverlaySettings overlays =
                mApp.getSettingsManager().getMapSettings(WSIMapGeoDataOverlaySettings.class, MODE);
        // The first available overlay is lightning, as the settings test asserts.
        GeoOverlay lightning = overlays.getGeoOverlays().getAvailableGeoOverlays().get(0);
        overlays.setGeoOverlayEnabled(lightning, true, null);
        // The Mapbox view is the wrapper's first child.
        MapView mapboxView = (MapView) mMapView.getChildAt(0);
        // A one-element array lets the lambda store the map, since captured locals must be
        // effectively final.
        MapboxMap[] map = new MapboxMap[1];
        mapboxView.getMapAsync(mapboxMap -> map[0] = mapboxMap);
        await(() -> map[0] != null);
        RectF view = new RectF(0, 0, mapboxView.getWidth(), mapboxView.getHeight());
        // The world in two views: the strikes are where the stand-in's weather is stormy now.
        for (int side = 0; side < 2 && map[0].queryRenderedFeatures(view).isEmpty(); side++) {
            map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, side * 180), 0));
            long end = System.currentTimeMillis() + 5_000;
            // Each side waits at most 5 seconds for features, well inside await's own 20-second
            // limit.
            await(() -> !map[0].queryRenderedFeatures(view).isEmpty() || System.currentTimeMillis() > end);
        }

        // The first rendered feature is taken as a strike, and its geometry must be a point.
        Point strike = (Point) map[0].queryRenderedFeatures(view).get(0).geometry();
        // Converts the strike's position to view pixels so the tap lands on it.
        PointF pixel = map[0].getProjection().toScreenLocation(new LatLng(strike.latitude(), strike.longitude()));
        tap(mapboxView, pixel);
        assertEquals(1, mListener.mCallouts.size());
        assertEquals(GeoDataType.LIGHTNING, mListener.mCallouts.get(0).get(0).dataType);
        assertEquals(strike.latitude(), mListener.mCallouts.get(0).get(0).latitude, 1e-6);

        PointF empty = null;
        // Scans a 20-pixel grid for a point whose 40-by-40 pixel box has no rendered feature; if
        // the view has none, empty stays null and tap fails.
        for (float x = 20; empty == null && x < view.right; x += 20) {
            for (float y = 20; empty == null && y < view.bottom; y += 20) {
                if (map[0].queryRenderedFeatures(new RectF(x - 20, y - 20, x + 20, y + 20)).isEmpty()) {
                    empty = new PointF(x, y);
                }
            }
        }
        tap(mapboxView, empty);
        // The count stays 1, so no callout opened, while the open one was dismissed once.
        assertEquals(1, mListener.mCallouts.size());
        assertEquals(1, mListener.mDismissed);
    }

    private static void tap(View view, PointF pixel) {
        // Down and up share a down time and come 50 ms apart at one point, which the map reads as
        // a tap; idling then delivers the resulting callbacks.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pixel.x, pixel.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, pixel.x, pixel.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map's active pangea layer, which it keeps to itself. */
    private AbstractTileLayer<?> activeLayer() throws ReflectiveOperationException {
        // Reads the private field by name; renaming it in WSIMapImpl breaks this helper at run
        // time.
        Field field = WSIMapImpl.class.getDeclaredField("mActiveLayer");
        field.setAccessible(true);
        return (AbstractTileLayer<?>) field.get(mMap);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, so callers must first know at least one callback was recorded.
        return list.get(list.size() - 1);
    }

    /** Runs the main looper until the condition holds, as the data arrives from other threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds by failing the assertion with the message timed out.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets background threads post their results before the next idle.
            Thread.sleep(20);
        }
    }

    /** Records what the map tells the screen. */
    private static final class RecordingListener implements WSIMapListener {
        final List<WSIRasterLayerLoopTimes> mLoopTimes = new ArrayList<>();
        /**
         * Frames are stored as index/count at time strings, so each assertion compares all three
         * values at once.
         */
        final List<String> mFrames = new ArrayList<>();
        final List<WSIMapRasterLayer> mRasterLayers = new ArrayList<>();
        final List<WSIMapRasterLayerDataDisplayMode> mDataModes = new ArrayList<>();
        final List<WSIMapRasterLayerTimeDisplayMode> mTimeModes = new ArrayList<>();
        final List<List<WSIMapCalloutInfo>> mCallouts = new ArrayList<>();
        int mReady;
        int mDismissed;

        @Override
        public void onMapReady(WSIMapView mapView) {
            mReady++;
        }

        @Override
        public void onActiveRasterLayerTilesFrameChanged(int frameIndex, int frameCount, long frameTime,
                                                         WSIRasterLayerLoopTimes loopTimes) {
            mFrames.add(frameIndex + "/" + frameCount + " at " + frameTime);
        }

        @Override
        public void onActveRasterLayerLoopTimesChanged(WSIRasterLayerLoopTimes loopTimes) {
            mLoopTimes.add(loopTimes);
        }

        @Override
        public void onActiveRasterLayerChanged(WSIMapRasterLayer activeRasterLayer) {
            mRasterLayers.add(activeRasterLayer);
        }

        @Override
        public void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode) {
            mDataModes.add(mode);
        }

        @Override
        public void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode) {
            mTimeModes.add(mode);
        }

        @Override
        public View onOpenGeoCalloutView(WSIMapView mapView, ArrayList<WSIMapCalloutInfo> calloutInfo,
                                         Object miscData) {
            mCallouts.add(calloutInfo);
            // A fresh view stands for the callout; the map passes it back when it dismisses the
            // callout.
            return new View(mapView.getContext());
        }

        @Override
        public void onDismissGeoCalloutView(View calloutView, Object miscData) {
            mDismissed++;
        }
    }
}
