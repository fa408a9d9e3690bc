/*
 * Builds and runs a map's pangea layers and keeps them in step with the map settings, the animator
 * and the Mapbox view. The constructor makes the pangea config, the animator and the Tessera
 * providers for the configured root. onMapReady wires taps and camera moves, registers on the bus
 * and settings, builds the active raster layer and the switched-on overlays, then tells the
 * listener. Settings callbacks rebuild or remove layers, and bus events refresh frame times, loop
 * times and callouts. mLayers holds the raster layer first and the overlays after it, and
 * mFrameTimes gives the animator's frame indexes; nothing reaches the Mapbox map before onMapReady
 * or after destroy.
 */
package com.belronor.mapsdk.map;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.WSIAppSettingsManager;
import com.belronor.mapsdk.log.MLog;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.overlaydataprovider.TeSerra;
import com.belronor.wxlib.map.settings.overlaydataprovider.WSIMapOverlayDataProviderSettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.LayerTimeDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.weather.pangea.PangeaConfig;
import com.weather.pangea.animation.Animator;
import com.weather.pangea.dal.tessera.TesseraDataProvider;
import com.weather.pangea.dal.tessera.TesseraFeatureDataProvider;
import com.weather.pangea.dal.tessera.TesseraUrlBuilder;
import com.weather.pangea.event.CameraChangedEvent;
import com.weather.pangea.event.FrameChangingEvent;
import com.weather.pangea.event.LayerLoadedEvent;
import com.weather.pangea.event.LayerProductInfoChangedEvent;
import com.weather.pangea.event.MapTouchEvent;
import com.weather.pangea.event.OverlayTouchedEvent;
import com.weather.pangea.geom.LatLng;
import com.weather.pangea.geom.LatLngBounds;
import com.weather.pangea.geom.ScreenBounds;
import com.weather.pangea.geom.Tile;
import com.weather.pangea.graphics.MapRect;
import com.weather.pangea.graphics.MapboxCustomLayer;
import com.weather.pangea.layer.InitializationException;
import com.weather.pangea.layer.PangeaLayers;
import com.weather.pangea.layer.PastIntervalValidTimeFilterer;
import com.weather.pangea.layer.SystemTimeValidTimesFilterer;
import com.weather.pangea.layer.overlay.DataFeatureLayer;
import com.weather.pangea.layer.overlay.DefaultFeatureFilterer;
import com.weather.pangea.layer.overlay.FeatureFilterer;
import com.weather.pangea.layer.tile.AbstractTileLayer;
import com.weather.pangea.layer.tile.IdentityValidTimeFilterer;
import com.weather.pangea.layer.tile.TileLayerBuilder;
import com.weather.pangea.lifecycle.PangeaLifecycleObserver;
import com.weather.pangea.map.OverlayTouchSupport;
import com.weather.pangea.map.PangeaCoordProvider;
import com.weather.pangea.mapbox.AdditionalPangeaLayers;
import com.weather.pangea.mapbox.LatLngConverter;
import com.weather.pangea.model.feature.Feature;
import com.weather.pangea.model.overlay.AbstractOverlay;
import com.weather.pangea.model.tile.ProductIdentifier;
import com.weather.pangea.model.tile.ProductKey;
import com.weather.pangea.render.GraphicsLayerRenderer;
import com.weather.pangea.render.tile.TileRenderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The map of a {@link WSIMapView}, on pangea: one {@link PangeaConfig} with its own EventBus. The
 * active raster layer is a pangea tile layer ({@link PangeaLayers}) of the settings' current layer,
 * showing its past ({@code QueryPastID}), future ({@code QueryFutuerID}) or both products by the
 * time display mode, with tiles from the Tessera service of the map configuration. Its frames loop
 * in a pangea {@link Animator}. The geo overlays switched on in the settings are pangea feature
 * layers ({@link AdditionalPangeaLayers}); a tap on one of their overlays opens the view's callout.
 * Used from the main thread.
 */
public class WSIMapImpl implements WSIMap, OnMapReadyCallback, PangeaLifecycleObserver,
        WSIMapRasterLayerOverlaySettings.OnChangeListener, WSIMapGeoDataOverlaySettings.OnChangeListener {

    /** The data slot of a raster layer's products. */
    private static final int RASTER_PRODUCT_TYPE = 1;
    /** How far back the past frames go. */
    private static final long PAST_PERIOD_MILLI = 2 * 60 * 60 * 1000L;
    /** How many future frames the loop holds, from the one of the current time. */
    private static final int FUTURE_FRAMES = 12;
    /** How old the data a geo overlay shows may be. */
    private static final long OVERLAY_VALID_BACKWARDS_MILLI = 15 * 60 * 1000L;

    /**
     * One HTTP client, static, so every provider made by any map instance uses it.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    /** The data providers by Tessera root: they are shared, as each keeps its own download threads. */
    private static final Map<String, TesseraDataProvider> TILE_DATA_PROVIDERS = new HashMap<>();
    /**
     * Filled together with TILE_DATA_PROVIDERS, under its lock and with the same root key, so a
     * root present in one map is present in the other.
     */
    private static final Map<String, TesseraFeatureDataProvider> FEATURE_DATA_PROVIDERS = new HashMap<>();

    private final Context mContext;
    private final WSIMapView mWSIMapView;
    private final MapView mMapView;
    private final WSIMapListener mListener;
    /**
     * A bus for this map alone: the pangea config, the animator and the overlay touch support are
     * all given it, and this object subscribes to it from onMapReady until destroy.
     */
    private final EventBus mEventBus = new EventBus();
    private final PangeaConfig mPangeaConfig;
    private final Animator mLoopAnimator;
    private final WSIMapRasterLayerOverlaySettings mLayerSettings;
    private final WSIMapGeoDataOverlaySettings mOverlaySettings;
    private final TesseraDataProvider mTileDataProvider;
    private final TesseraFeatureDataProvider mFeatureDataProvider;
    /** The pangea layers, bottom first, for the touch handling. */
    private final List<com.weather.pangea.layer.Layer> mLayers = new ArrayList<>();
    /**
     * Overlay layers keyed by their settings overlay, in the order they were shown;
     * onOverlayTouched walks it to find which geo overlay a tapped feature belongs to.
     */
    private final Map<GeoOverlay, DataFeatureLayer> mOverlayLayers = new LinkedHashMap<>();
    /**
     * Given the live mLayers list, so layers added or removed later count for touches without
     * registering again.
     */
    private final OverlayTouchSupport mOverlayTouchSupport = new OverlayTouchSupport(mEventBus, mLayers);
    /**
     * One filterer for every overlay layer: while mOverlaysShown is false it returns no features,
     * hiding the overlays without destroying their layers.
     */
    private final FeatureFilterer mOverlayFilterer = new DefaultFeatureFilterer() {
        @Override
        public List<Feature> filter(final Iterable<Feature> features, final ScreenBounds screenBounds) {
            return mOverlaysShown ? super.filter(features, screenBounds) : new ArrayList<Feature>();
        }
    };

    /**
     * Null until onMapReady; every method that touches it either checks for null or runs only
     * after the map is ready.
     */
    private MapboxMap mMapboxMap;
    /**
     * Sits at index 0 of mLayers; null before the map is ready, after a layer that failed to
     * build, and after destroy.
     */
    private AbstractTileLayer<?> mActiveLayer;
    /**
     * Starts at PAST, so a map whose mode was never set asks for past products only.
     */
    private WSIMapRasterLayerTimeDisplayMode mTimeDisplayMode = WSIMapRasterLayerTimeDisplayMode.PAST;
    /**
     * The active layer's frame times; a list index is the animator's frame index. Emptied for each
     * new active layer and replaced in onLayerProductInfoChanged.
     */
    private List<Long> mFrameTimes = Collections.emptyList();
    /**
     * Null until the active layer reports non-empty times; reset with each new active layer.
     */
    private WSIRasterLayerLoopTimes mLoopTimes;
    /**
     * -1 means the loop duration is shared among the frames; until setRasterLayerFrameLoopingSpeed
     * it is the animator's default rate.
     */
    private int mFrameDelayMilli = (int) Animator.DEFAULT_PLAY_RATE;
    private long mLoopDurationMilli;
    /**
     * With these starting bounds the clamp in applyPlayRate changes no positive delay.
     */
    private int mMinFrameDelayMilli = 1;
    private int mMaxFrameDelayMilli = Integer.MAX_VALUE;
    /**
     * Gravity, then left, top, right and bottom margins, kept so a call made before the map is
     * ready is applied in onMapReady.
     */
    private int[] mAttributionGravityMargins;
    private boolean mOverlaysShown = true;
    /**
     * True between resume and pause; layers added while it is true are resumed at once, and the
     * loop starts on new times only while it is true.
     */
    private boolean mResumed;
    /**
     * Once set, onMapReady and postCamera do nothing.
     */
    private boolean mDestroyed;

    WSIMapImpl(final WSIMapView wsiMapView, final MapView mapView, final int settingsMode,
               final WSIMapListener listener) {
        mContext = wsiMapView.getContext();
        mWSIMapView = wsiMapView;
        mMapView = mapView;
        mListener = listener;
        mPangeaConfig = new PangeaConfig(mEventBus, new WebMercatorCoordProvider(), mContext.getAssets());
        mLoopAnimator = new Animator(mEventBus);
        final WSIAppSettingsManager settingsManager = WSIApp.from(mContext).getSettingsManager();
        // The settings mode picks whose map settings this map follows; both settings objects are
        // read with the same mode.
        mLayerSettings = settingsManager.getMapSettings(WSIMapRasterLayerOverlaySettings.class, settingsMode);
        mOverlaySettings = settingsManager.getMapSettings(WSIMapGeoDataOverlaySettings.class, settingsMode);
        final TeSerra teSerra = settingsManager.getSettings(WSIMapOverlayDataProviderSettings.class).getTeSerra();
        // The Tessera root keys the shared providers: for domain "d", release "r" and culture "c"
        // it is "d/r/c".
        final String root = teSerra.getDomain() + "/" + teSerra.getRelease() + "/" + teSerra.getCulture();
        // Both static maps are read and written inside one lock, so each instance takes the pair
        // of providers built for its root.
        synchronized (TILE_DATA_PROVIDERS) {
            // The first map of a root builds both providers from one URL builder; later maps of
            // that root reuse them.
            if (!TILE_DATA_PROVIDERS.containsKey(root)) {
                final TesseraUrlBuilder urlBuilder =
                        new TesseraUrlBuilder(root, teSerra.getMemberId(), teSerra.getMapId());
                TILE_DATA_PROVIDERS.put(root, new TesseraDataProvider(urlBuilder, HTTP_CLIENT));
                FEATURE_DATA_PROVIDERS.put(root, new TesseraFeatureDataProvider(urlBuilder, HTTP_CLIENT));
            }
            mTileDataProvider = TILE_DATA_PROVIDERS.get(root);
            mFeatureDataProvider = FEATURE_DATA_PROVIDERS.get(root);
        }
    }

    /**
     * @return the animator playing the active raster layer's frames
     */
    public Animator getLoopAnimator() {
        return mLoopAnimator;
    }

    /**
     * Sets the layers up on the ready map: the settings' current layer, the switched-on overlays,
     * taps and camera moves; then tells the listener.
     */
    @Override
    public void onMapReady(final MapboxMap mapboxMap) {
        // The map may become ready after destroy; then nothing is registered, so no settings or
        // bus callback can reach a destroyed map.
        if (mDestroyed) {
            return;
        }
        mMapboxMap = mapboxMap;
        // Applies margins given before the map was ready.
        if (mAttributionGravityMargins != null) {
            applyAttributionGravityMargins();
        }
        // A tap closes any open callout, then goes on the bus as a pangea touch; the overlay touch
        // support hears it, and a hit on an overlay comes back through onOverlayTouched, which
        // opens a new callout.
        mapboxMap.addOnMapClickListener(point -> {
            mWSIMapView.closeCallouts();
            mEventBus.post(new MapTouchEvent(LatLngConverter.convertFromMapbox(point)));
        });
        // Camera idle and layout changes both resend the bounds, since these depend on the camera
        // and on the view's size.
        mapboxMap.addOnCameraIdleListener(this::postCamera);
        mMapView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom,
                                            int oldLeft, int oldTop, int oldRight, int oldBottom) -> postCamera());
        // Sends the camera before the layers exist; being sticky, the event is there for them once
        // they register.
        postCamera();
        // Subscribes before any layer is built, so events from the new layers are heard from the
        // start.
        mEventBus.register(this);
        mOverlayTouchSupport.register();
        mLayerSettings.registerOnChangeListener(this);
        mOverlaySettings.registerOnChangeListener(this);
        // The raster layer is built first, at index 0; overlays are then appended above it,
        // keeping mLayers bottom first.
        showActiveRasterLayer();
        for (final GeoOverlay overlay : mOverlaySettings.getGeoOverlays().getAvailableGeoOverlays()) {
            if (mOverlaySettings.isGeoOverlayEnabled(overlay)) {
                showOverlay(overlay);
            }
        }
        // The listener hears only after the layers are set up.
        mListener.onMapReady(mWSIMapView);
    }

    @Override
    public WSIRasterLayerLoopTimes getRasterLoopTimes() {
        return mLoopTimes;
    }

    @Override
    public void setActiveRasterLayerTilesTime(final long timeMilli) {
        // With frames at 1000, 2000 and 3000, a time of 2400 moves the animator to frame 1; with
        // no frames the index is -1 and the animator is left alone.
        final int frameIndex = getFrameIndexAt(timeMilli);
        if (frameIndex >= 0) {
            mLoopAnimator.setCurrentFrame(frameIndex);
        }
    }

    /**
     * @return the index of the frame nearest to the time
     */
    @Override
    public int getFrameIndexAt(final long timeMilli) {
        int nearest = -1;
        for (int i = 0; i < mFrameTimes.size(); i++) {
            // The strict less-than keeps the earlier frame on a tie: with frames at 1000 and 2000,
            // a time of 1500 gives index 0.
            if (nearest < 0 || Math.abs(mFrameTimes.get(i) - timeMilli) < Math.abs(mFrameTimes.get(nearest) - timeMilli)) {
                nearest = i;
            }
        }
        return nearest;
    }

    @Override
    public int getFrameCount() {
        return mFrameTimes.size();
    }

    @Override
    public void setAttributionGravityMargins(final int gravity, final int left, final int top,
                                             final int right, final int bottom) {
        // Stored first, so it is applied now if the map is ready, or later in onMapReady.
        mAttributionGravityMargins = new int[]{gravity, left, top, right, bottom};
        if (mMapboxMap != null) {
            applyAttributionGravityMargins();
        }
    }

    /**
     * A new mode shows other products of the current layer: a new active raster layer.
     */
    @Override
    public void setActiveRasterLayerTimeDisplayMode(final WSIMapRasterLayerTimeDisplayMode mode) {
        // The same mode neither rebuilds the layer nor tells the listener.
        if (mode == mTimeDisplayMode) {
            return;
        }
        mTimeDisplayMode = mode;
        // The listener hears before the rebuild; before the map is ready there is nothing to
        // rebuild, and onMapReady builds with the new mode.
        mListener.onActiveRasterLayerTimeDisplayModeChanged(mode);
        if (mMapboxMap != null && !mDestroyed) {
            showActiveRasterLayer();
        }
    }

    @Override
    public void setRasterLayerFrameLoopingSpeed(final int frameDelayMilli, final long loopDurationMilli,
                                                final int minFrameDelayMilli, final int maxFrameDelayMilli) {
        mFrameDelayMilli = frameDelayMilli;
        mLoopDurationMilli = loopDurationMilli;
        // The lower bound is at least 1 and the upper bound at least the lower: a minimum of 0 and
        // a maximum of -5 become 1 and 1.
        mMinFrameDelayMilli = Math.max(1, minFrameDelayMilli);
        mMaxFrameDelayMilli = Math.max(mMinFrameDelayMilli, maxFrameDelayMilli);
        // Applied now with the current frame count, and again whenever the frame times change.
        applyPlayRate();
    }

    @Override
    public void updateMapOverlaysVisibility(final WSIMapView mapView) {
        final int frame = mLoopAnimator.getCurrentFrame();
        // Overlays show when no valid frame is shown, when loop times are unknown, or when the
        // frame lies within one step of now: with a 10-minute step, a frame 8 minutes old shows
        // them, one 12 minutes old hides them.
        final boolean shown = frame < 0 || frame >= mFrameTimes.size() || mLoopTimes == null
                || Math.abs(mFrameTimes.get(frame) - System.currentTimeMillis()) <= mLoopTimes.stepMilli;
        // Only a flip makes the overlay layers run the filterer again.
        if (shown != mOverlaysShown) {
            mOverlaysShown = shown;
            for (final DataFeatureLayer layer : mOverlayLayers.values()) {
                layer.updateOverlays();
            }
        }
    }

    @Override
    public void onCurrentMapLayerChanged(final Layer layer) {
        // Any layer change rebuilds the active layer with the current time display mode.
        showActiveRasterLayer();
    }

    @Override
    public void onCurrentLayerDataDisplayModeChanged(final LayerDataDisplayMode mode) {
        // The loop starts or stops at once; any mode but LOOPING is reported to the listener as
        // STATIC.
        if (mode == LayerDataDisplayMode.LOOPING) {
            mLoopAnimator.play();
        } else {
            mLoopAnimator.stop();
        }
        mListener.onActiveRasterLayerDataDisplayModeChanged(mode == LayerDataDisplayMode.LOOPING
                ? WSIMapRasterLayerDataDisplayMode.LOOPING : WSIMapRasterLayerDataDisplayMode.STATIC);
    }

    @Override
    public void onGeoOverlayEnabledChanged(final GeoOverlay overlay, final boolean enabled) {
        if (enabled) {
            showOverlay(overlay);
        } else {
            // Taken out of the map first, so a later enable builds a new layer instead of being
            // skipped by showOverlay.
            final DataFeatureLayer layer = mOverlayLayers.remove(overlay);
            if (layer != null) {
                destroyLayer(layer);
            }
        }
    }

    /**
     * The active layer's times are known or changed: they are the loop's frames. A frame shown
     * stays at its time, which may now have another index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayerProductInfoChanged(final LayerProductInfoChangedEvent event) {
        // Events of overlay layers, or of a raster layer already replaced, are ignored.
        if (event.getLayer() != mActiveLayer) {
            return;
        }
        final List<Long> times = mActiveLayer.getTimes();
        // Unchanged times do nothing, so the frame shown is left where it is.
        if (times.equals(mFrameTimes)) {
            return;
        }
        // The shown frame indexes the old list, so its time is read before the list is replaced;
        // -1 when no frame is shown.
        final int shownFrame = mLoopAnimator.getCurrentFrame();
        final long shownTime = shownFrame >= 0 ? mFrameTimes.get(shownFrame) : -1;
        mFrameTimes = times;
        // The play rate is worked out again because a shared loop duration depends on the frame
        // count: 6000 ms over 12 frames gives 500 ms a frame.
        mLoopAnimator.setFrameTimes(times);
        applyPlayRate();
        // With no times there is no frame to restore and no loop times to report; the old loop
        // times stay as they were.
        if (times.isEmpty()) {
            return;
        }
        if (shownFrame >= 0) {
            // A shown time of 2000 at index 1 moves to index 2 if the new list gains an earlier
            // frame, so the picture stays on the same time.
            mLoopAnimator.setCurrentFrame(getFrameIndexAt(shownTime));
        }
        // Built from the first and last entries and the animator's period per frame, which takes
        // in the play rate set above.
        final WSIRasterLayerLoopTimes loopTimes = new WSIRasterLayerLoopTimes(times.get(0),
                times.get(times.size() - 1), mLoopAnimator.getPeriodPerFrame());
        // The listener hears only when the loop times differ by equals from the last ones sent.
        if (!loopTimes.equals(mLoopTimes)) {
            mLoopTimes = loopTimes;
            MLog.d.tagMsg(this, "loop times ", loopTimes, " frames=", times.size());
            mListener.onActveRasterLayerLoopTimesChanged(loopTimes);
        }
        // The loop starts on new times only while the settings loop and the map is resumed.
        if (mLayerSettings.getCurrentLayerDataDisplayMode() == LayerDataDisplayMode.LOOPING && mResumed) {
            mLoopAnimator.play();
        }
    }

    /**
     * The screen hears of a frame change after the call that moved the frame has returned, so what it
     * shows for its own move (the time under the slider's thumb) is followed by the frame's time. The
     * moved frame is the map's new frame: the layers hand what it changed to their renderers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onFrameChanging(final FrameChangingEvent event) {
        for (final com.weather.pangea.layer.Layer layer : mLayers) {
            layer.update();
        }
        // The listener gets the index of the nearest known time, the frame count, the frame's own
        // time and the loop times, which may still be null.
        final long frameTime = event.getNewFrame().getTime();
        mListener.onActiveRasterLayerTilesFrameChanged(getFrameIndexAt(frameTime), mFrameTimes.size(), frameTime,
                mLoopTimes);
    }

    /**
     * Hands a layer's loaded data to its renderer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayerLoaded(final LayerLoadedEvent event) {
        event.getLayer().update();
    }

    /**
     * A tapped overlay of a geo overlay's layer opens the callout of its feature.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverlayTouched(final OverlayTouchedEvent event) {
        // Only overlays of this kind carry a feature; any other touched overlay opens nothing.
        if (!(event.getOverlay() instanceof AbstractOverlay)) {
            return;
        }
        final Feature feature = ((AbstractOverlay) event.getOverlay()).getFeature();
        for (final Map.Entry<GeoOverlay, DataFeatureLayer> entry : mOverlayLayers.entrySet()) {
            // Matched by layer identity: a feature of a layer not held in mOverlayLayers opens no
            // callout.
            if (entry.getValue() == feature.getLayer()) {
                // The callout's place is the feature's first point, while the callout view is
                // anchored at the centre of the touch.
                final LatLng position = feature.getPoints().get(0);
                final ArrayList<WSIMapCalloutInfo> calloutInfo = new ArrayList<>();
                calloutInfo.add(new WSIMapCalloutInfo(entry.getKey().getType(), position.getLatitude(),
                        position.getLongitude(), feature.getTime() == null ? 0 : feature.getTime()));
                mWSIMapView.openCallouts(calloutInfo,
                        LatLngConverter.convertToMapbox(event.getTouchEvent().getCenterLatLng()));
                return;
            }
        }
    }

    /**
     * Nothing to do here; layers and the loop start in resume.
     */
    @Override
    public void start() {
    }

    @Override
    public void resume() {
        mResumed = true;
        // Every layer resumes, but the loop plays only when the settings ask for looping.
        for (final com.weather.pangea.layer.Layer layer : mLayers) {
            layer.resume();
        }
        if (mLayerSettings.getCurrentLayerDataDisplayMode() == LayerDataDisplayMode.LOOPING) {
            mLoopAnimator.play();
        }
    }

    @Override
    public void pause() {
        mResumed = false;
        // The loop is stopped before the layers pause, so it moves no frame over paused layers.
        mLoopAnimator.stop();
        for (final com.weather.pangea.layer.Layer layer : mLayers) {
            layer.pause();
        }
    }

    /**
     * Frees the layers and stops following the settings.
     */
    @Override
    public void destroy() {
        // Set first, so an onMapReady that comes later sets nothing up.
        mDestroyed = true;
        mLoopAnimator.stop();
        // A map that never became ready registered nothing, so there is nothing to undo.
        if (mMapboxMap == null) {
            return;
        }
        mLayerSettings.unregisterOnChangeListener(this);
        mOverlaySettings.unregisterOnChangeListener(this);
        mOverlayTouchSupport.unregister();
        mEventBus.unregister(this);
        // Iterates over a copy because destroyLayer removes each layer from mLayers.
        for (final com.weather.pangea.layer.Layer layer : new ArrayList<>(mLayers)) {
            destroyLayer(layer);
        }
        mOverlayLayers.clear();
        // Cleared only after the loop, since destroyLayer compares against it to remove the active
        // layer's Mapbox layer.
        mActiveLayer = null;
    }

    /**
     * Shows the current layer's products for the time display mode in place of the active layer,
     * drawn through a Mapbox custom layer.
     */
    private void showActiveRasterLayer() {
        if (mActiveLayer != null) {
            // Destroyed while mActiveLayer still points to it, so its Mapbox custom layer is
            // removed too.
            destroyLayer(mActiveLayer);
            mActiveLayer = null;
        }
        // No frames or loop times until the new layer reports its times through
        // onLayerProductInfoChanged.
        mFrameTimes = Collections.emptyList();
        mLoopTimes = null;
        mLoopAnimator.setFrameTimes(mFrameTimes);
        final Layer layer = mLayerSettings.getCurrentLayer();
        final List<String> productIds = new ArrayList<>();
        // PAST asks for past products only, FUTURE for future only, any other mode for both; each
        // id is null when the layer does not support those times.
        String pastProductId = mTimeDisplayMode != WSIMapRasterLayerTimeDisplayMode.FUTURE
                ? getProductId(LayerTimeDisplayMode.PAST) : null;
        String futureProductId = mTimeDisplayMode != WSIMapRasterLayerTimeDisplayMode.PAST
                ? getProductId(LayerTimeDisplayMode.FUTURE) : null;
        if (pastProductId == null && futureProductId == null) {
            // The layer has no product for these times: it shows the times it has.
            pastProductId = getProductId(LayerTimeDisplayMode.PAST);
            futureProductId = pastProductId == null ? getProductId(LayerTimeDisplayMode.FUTURE) : null;
        }
        try {
            // A data type starting with "radar" takes the radar builder; any other, or none, takes
            // the raster builder.
            final TileLayerBuilder<TileRenderer, ? extends TileRenderer> builder =
                    layer.getDataType() != null && layer.getDataType().startsWith("radar")
                            ? PangeaLayers.radarLayer(mContext, mPangeaConfig)
                            : PangeaLayers.rasterLayer(mContext, mPangeaConfig);
            builder.setDataProvider(mTileDataProvider);
            if (pastProductId != null) {
                productIds.add(pastProductId);
                // Past frames are limited to the PAST_PERIOD_MILLI window, future frames to
                // FUTURE_FRAMES from the current time.
                builder.addProduct(createProductIdentifier(pastProductId)).setPastValidTimeFilterer(
                        new PastIntervalValidTimeFilterer(PAST_PERIOD_MILLI, IdentityValidTimeFilterer.getInstance()));
            }
            if (futureProductId != null) {
                productIds.add(futureProductId);
                builder.addFutureProduct(createProductIdentifier(futureProductId)).setFutureValidTimeFilterer(
                        new SystemTimeValidTimesFilterer(FUTURE_FRAMES, IdentityValidTimeFilterer.getInstance()));
            }
            mActiveLayer = builder.build();
        } catch (InitializationException | IllegalStateException e) {
            MLog.d.tagMsg(this, "no raster layer for ", layer, ": ", e);
            return;
        }
        final TileRenderer renderer = mActiveLayer.getRenderer();
        // Only a graphics layer renderer gets a Mapbox custom layer, named by the layer's id,
        // which destroyLayer removes by that id.
        if (renderer instanceof GraphicsLayerRenderer) {
            mMapboxMap.addLayer(MapboxCustomLayer.create(mActiveLayer.getId(),
                    ((GraphicsLayerRenderer) renderer).getMapGraphics(), null, null));
        }
        // Index 0 keeps the raster layer below every overlay.
        addLayer(0, mActiveLayer);
        // productIds lists the ids actually used, past first.
        mListener.onActiveRasterLayerChanged(new WSIMapRasterLayer(layer, productIds));
    }

    /**
     * @return the current layer's product for the times, when the layer supports them
     */
    private String getProductId(final LayerTimeDisplayMode mode) {
        final Layer layer = mLayerSettings.getCurrentLayer();
        // Null whenever the settings say the layer does not support these times.
        return mode.supported(layer, mLayerSettings) ? mode.getProductId(layer) : null;
    }

    private void showOverlay(final GeoOverlay overlay) {
        // An overlay already shown gets no second layer.
        if (mOverlayLayers.containsKey(overlay)) {
            return;
        }
        // Every overlay layer uses the shared feature provider and the shared filterer, with the
        // overlay's geo feature id as its product.
        final DataFeatureLayer layer = AdditionalPangeaLayers.tiledFeatureLayer(mPangeaConfig, mMapView)
                .setDataProvider(mFeatureDataProvider)
                .setProductIdentifier(createProductIdentifier(overlay.getGeoFeatureId()))
                .setValidBackwards(OVERLAY_VALID_BACKWARDS_MILLI)
                .setFeatureFilterer(mOverlayFilterer)
                .build();
        mOverlayLayers.put(overlay, layer);
        // Appended last, so it lies above the raster layer and earlier overlays.
        addLayer(mLayers.size(), layer);
    }

    private void addLayer(final int index, final com.weather.pangea.layer.Layer layer) {
        mLayers.add(index, layer);
        // Registered at once but resumed only while the map is resumed; otherwise resume() starts
        // it later.
        layer.register();
        if (mResumed) {
            layer.resume();
        }
    }

    private void destroyLayer(final com.weather.pangea.layer.Layer layer) {
        // Removed from the list first, so frame changes and touches no longer reach it while it is
        // torn down.
        mLayers.remove(layer);
        layer.pause();
        layer.unregister();
        layer.destroy();
        // Only the active raster layer has a Mapbox custom layer to remove.
        if (layer == mActiveLayer) {
            mMapboxMap.removeLayer(layer.getId());
        }
    }

    private static ProductIdentifier createProductIdentifier(final String productId) {
        // Every product, overlay features included, uses empty parameters and RASTER_PRODUCT_TYPE.
        return new ProductIdentifier(new ProductKey(productId), Collections.<String, String>emptyMap(),
                RASTER_PRODUCT_TYPE);
    }

    /**
     * The play rate: the frame delay, or the loop duration shared among the frames, within the
     * bounds.
     */
    private void applyPlayRate() {
        // With a delay of -1, a 6000 ms loop and 4 frames the rate is 1500, clamped to 1000 by a
        // maximum of 1000; with a delay of -1 and no frames it is the animator's default.
        long playRate = mFrameDelayMilli >= 0 ? mFrameDelayMilli
                : mFrameTimes.isEmpty() ? Animator.DEFAULT_PLAY_RATE : mLoopDurationMilli / mFrameTimes.size();
        playRate = Math.min(mMaxFrameDelayMilli, Math.max(mMinFrameDelayMilli, playRate));
        mLoopAnimator.setPlayRate(playRate);
    }

    private void applyAttributionGravityMargins() {
        // Index 0 holds the gravity, 1 to 4 the left, top, right and bottom margins.
        mMapboxMap.getUiSettings().setAttributionGravity(mAttributionGravityMargins[0]);
        mMapboxMap.getUiSettings().setAttributionMargins(mAttributionGravityMargins[1],
                mAttributionGravityMargins[2], mAttributionGravityMargins[3], mAttributionGravityMargins[4]);
    }

    /**
     * Tells the layers what the map shows: the bounds of the view and the zoom.
     */
    private void postCamera() {
        // Skipped before the map is ready, after destroy, or while the view has no size and its
        // corners would enclose no area.
        if (mMapboxMap == null || mDestroyed || mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
            return;
        }
        final Projection projection = mMapboxMap.getProjection();
        // The north-east corner is the view's top right pixel, the south-west corner its bottom
        // left.
        final LatLng northEast = LatLngConverter.convertFromMapbox(
                projection.fromScreenLocation(new PointF(mMapView.getWidth(), 0)));
        final LatLng southWest = LatLngConverter.convertFromMapbox(
                projection.fromScreenLocation(new PointF(0, mMapView.getHeight())));
        // Sticky, so a layer that registers later still gets the last camera; the zoom is cut to
        // an int, 5.7 giving 5.
        mEventBus.postSticky(new CameraChangedEvent(new ScreenBounds(new LatLngBounds(northEast, southWest),
                (int) mMapboxMap.getCameraPosition().zoom)));
    }

    /**
     * Projects places to the Web Mercator plane of the map, the world spanning 0 to 1 from the
     * north-west corner.
     */
    private static final class WebMercatorCoordProvider implements PangeaCoordProvider {
        @Override
        public MapRect getProjectedRectForLatLngBounds(final LatLngBounds bounds) {
            // The rectangle takes the projected north edge, east edge, south edge and west edge,
            // in that order.
            return new MapRect(y(bounds.getNorthEast().getLatitude()), x(bounds.getNorthEast().getLongitude()),
                    y(bounds.getSouthWest().getLatitude()), x(bounds.getSouthWest().getLongitude()));
        }

        private static float x(final double longitude) {
            return (float) Tile.longitudeToX(longitude, 1);
        }

        private static float y(final double latitude) {
            return (float) Tile.latitudeToY(latitude, 1);
        }
    }
}
