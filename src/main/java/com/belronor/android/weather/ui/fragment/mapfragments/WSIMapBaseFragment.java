package com.belronor.android.weather.ui.fragment.mapfragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.AppRootView;
import com.belronor.android.framework.app.ui.ComponentsProvider;
import com.belronor.android.framework.app.ui.UITheme;
import com.belronor.android.framework.map.quickpicks.WSIMapQuickPicksSettings;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.widget.QpTooltipView;
import com.belronor.mapsdk.log.MLog;
import com.belronor.mapsdk.map.WSIMap;
import com.belronor.mapsdk.map.WSIMapCalloutInfo;
import com.belronor.mapsdk.map.WSIMapListener;
import com.belronor.mapsdk.map.WSIMapRasterLayer;
import com.belronor.mapsdk.map.WSIMapRasterLayerDataDisplayMode;
import com.belronor.mapsdk.map.WSIMapRasterLayerTimeDisplayMode;
import com.belronor.mapsdk.map.WSIMapType;
import com.belronor.mapsdk.map.WSIMapView;
import com.belronor.mapsdk.map.WSIRasterLayerLoopTimes;
import com.belronor.wxlib.map.settings.geodata.GeoOverlay;
import com.belronor.wxlib.map.settings.geodata.WSIMapGeoDataOverlaySettings;
import com.belronor.wxlib.map.settings.rasterlayer.Layer;
import com.belronor.wxlib.map.settings.rasterlayer.LayerDataDisplayMode;
import com.belronor.wxlib.map.settings.rasterlayer.WSIMapRasterLayerOverlaySettings;

import java.util.ArrayList;

/**
 * Base of the map screens. Its view is the screen's layout ({@link #getLayoutId()}, a FrameLayout)
 * with the map under it and over the map the legend (the current layer's name) and the quick pick
 * tooltip. It hears the map ({@link WSIMapListener}) from the end of its view's creation until the
 * view is destroyed, places the map's attribution and logo below the top bars, shows the host's ads
 * holder, and colours the status bar for full screen. On attach it takes the application, the host
 * (the components provider), the screen it is opened for (its fragment tag), the map settings mode
 * of that screen, the theme, the orientation and the {@code fullscreen_mode} argument; with its view
 * it takes the host's root view.
 */
public abstract class WSIMapBaseFragment extends Fragment implements WSIMapListener {

    /** The map settings mode of the map page. */
    private static final int SETTINGS_MODE_MAP = WSIMapQuickPicksSettings.SETTINGS_MODE;
    /** The map settings mode of the alert map. */
    private static final int SETTINGS_MODE_ALERT_MAP = 1;

    /**
     * Argument key read on attach. Missing arguments or a missing key mean not full screen.
     */
    private static final String FULLSCREEN_MODE_ARG = "fullscreen_mode";
    /**
     * A single preferences file shared by every map screen.
     */
    private static final String PREFERENCES_NAME = "map_screens";

    protected boolean isLandscape;
    protected boolean isClassic;
    protected boolean isFullScreenMode;
    protected boolean hasBottomAd;
    protected int statusBarHeight;
    protected int settingsMode;
    protected WSIApp wsiApp;
    protected AppRootView rootView;
    protected View fragmentView;
    protected View adHolder;
    protected View legendHolder;
    protected WSIMap wsiMap;
    protected WSIMapView mapView;
    /**
     * Stays STATIC until onViewCreated reads the settings; after that the map's callbacks keep it
     * current.
     */
    protected WSIMapRasterLayerDataDisplayMode currentLayerDataDisplayMode = WSIMapRasterLayerDataDisplayMode.STATIC;
    protected DestinationEndPoint destinationEndPoint;
    protected ComponentsProvider componentsProvider;
    protected QpTooltipView qpTooltipView;
    protected WSIMapType currentWsiMapType;

    private TextView legend;
    /**
     * True from onViewCreated to onDestroyView. mapListener drops every map callback outside that
     * span.
     */
    private boolean mapCallbacksEnabled;
    /**
     * The status bar colour at attach time, before this screen changes it. resetStatusBarColor
     * puts it back.
     */
    private int defaultStatusBarColor;

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * @return how far below the top of the map the map's attribution and logo go
     */
    protected int getMapboxLogoTopOffset() {
        // By default the attribution sits just the control margin below the top of the map.
        return 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        wsiApp = WSIApp.from(context);
        // The host activity has to implement ComponentsProvider, or attaching throws
        // ClassCastException.
        componentsProvider = (ComponentsProvider) getActivity();
        destinationEndPoint = DestinationEndPoint.MAP;
        // The fragment tag is matched against the constant names. With no tag, or a tag matching
        // none, the screen counts as MAP.
        for (DestinationEndPoint destination : DestinationEndPoint.values()) {
            if (destination.name().equals(getTag())) {
                destinationEndPoint = destination;
            }
        }
        // Only the ALERT_MAP screen uses the alert map mode; every other screen uses the map page
        // mode.
        settingsMode = destinationEndPoint == DestinationEndPoint.ALERT_MAP ? SETTINGS_MODE_ALERT_MAP : SETTINGS_MODE_MAP;
        isClassic = wsiApp.getUITheme() == UITheme.CLASSIC;
        isFullScreenMode = getArguments() != null && getArguments().getBoolean(FULLSCREEN_MODE_ARG);
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The status bar height comes from the platform's dimen. When that lookup finds nothing,
        // the id is 0 and the height stays 0.
        final int statusBarHeightId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = statusBarHeightId > 0 ? context.getResources().getDimensionPixelSize(statusBarHeightId) : 0;
        defaultStatusBarColor = getActivity().getWindow().getStatusBarColor();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root has to be a FrameLayout: it is cast to a ViewGroup and given
        // FrameLayout.LayoutParams.
        fragmentView = inflater.inflate(getLayoutId(), container, false);
        final ViewGroup mapScreen = (ViewGroup) fragmentView;
        rootView = getActivity().findViewById(R.id.application_root_view);

        mapView = new WSIMapView(inflater.getContext());
        // Index 0 puts the map under every view from the layout.
        mapScreen.addView(mapView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Bound to the view's lifecycle rather than the fragment's. Callbacks go through
        // mapListener, which forwards them only while mapCallbacksEnabled is set.
        mapView.init(settingsMode, mapListener, getViewLifecycleOwner().getLifecycle());
        wsiMap = mapView.getWSIMap();

        legend = new TextView(inflater.getContext());
        // Legend padding is half the control margin.
        QpTooltipView.styleOverMap(legend, getResources().getDimensionPixelSize(R.dimen.map_control_margin) / 2);
        final FrameLayout legendFrame = new FrameLayout(inflater.getContext());
        legendFrame.addView(legend, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        legendHolder = legendFrame;
        final int legendPadding = getResources().getDimensionPixelSize(R.dimen.legend_padding_start_end);
        legendHolder.setPadding(legendPadding, getResources().getDimensionPixelSize(R.dimen.legend_padding_top),
                legendPadding, getResources().getDimensionPixelSize(R.dimen.legend_padding_bottom));
        // Index 1 places the legend right above the map and below the layout's own views. The
        // frame fills the screen, and the legend sits at its bottom start.
        mapScreen.addView(legendHolder, 1, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered with each view and unregistered in onDestroyView, so the legend changes only
        // while it exists.
        getMapLayerSettings().registerOnChangeListener(layerSettingsListener);
        updateLegend();

        qpTooltipView = new QpTooltipView(inflater.getContext());
        // Added last, so the tooltip lies over everything else.
        mapScreen.addView(qpTooltipView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adHolder = Ui.viewById(rootView, R.id.ads_holder);
        hasBottomAd = wsiApp.getSettingsManager().getSettings(WSIAppUiSettings.class).getPagesConfiguration()
                .hasBannerAd(destinationEndPoint.getStrID());
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // LOOPING in the settings maps to LOOPING; every other mode maps to STATIC.
        currentLayerDataDisplayMode =
                getMapLayerSettings().getCurrentLayerDataDisplayMode() == LayerDataDisplayMode.LOOPING
                        ? WSIMapRasterLayerDataDisplayMode.LOOPING : WSIMapRasterLayerDataDisplayMode.STATIC;
        // Set only once the view is complete, so the map's callbacks, onMapReady included, are
        // dropped until then.
        mapCallbacksEnabled = true;
        updateAdHolderVisibility();
        final int margin = getResources().getDimensionPixelSize(R.dimen.map_control_margin);
        // With an 8 px margin and a 0 offset, the controls go 8 px from the left and 8 px from the
        // top.
        setFullScreenMargin(margin, margin + getMapboxLogoTopOffset());
        setMapAttributionPosition();
    }

    @Override
    public void onStart() {
        super.onStart();
        doStartFragment();
    }

    @Override
    public void onStop() {
        // Subclasses stop their work before the fragment itself stops.
        doStopFragment();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // the map's callbacks reach the screen's views only while they exist
        mapCallbacksEnabled = false;
        // Matches the registration in onCreateView.
        getMapLayerSettings().unregisterOnChangeListener(layerSettingsListener);
        mapView.closeCallouts();
        if (adHolder != null) {
            // The ads holder belongs to the host. It is shown again because this screen hides it
            // in landscape.
            adHolder.setVisibility(View.VISIBLE);
        }
        resetStatusBarColor();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateAdHolderVisibility();
        setMapAttributionPosition();
    }

    /**
     * Called when the screen starts.
     */
    protected void doStartFragment() {
    }

    /**
     * Called when the screen stops.
     */
    protected void doStopFragment() {
    }

    protected WSIMapRasterLayerOverlaySettings getMapLayerSettings() {
        return wsiApp.getSettingsManager().getMapSettings(WSIMapRasterLayerOverlaySettings.class, settingsMode);
    }

    /**
     * @return the preferences of the map screens
     */
    protected SharedPreferences getPreferences() {
        // Private mode, and the same file for every map screen.
        return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives the status bar its colour from before the map screen.
     */
    protected void resetStatusBarColor() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setStatusBarColor(defaultStatusBarColor);
        }
    }

    /**
     * Colours the status bar for full screen, over the map, or as before the map screen.
     */
    protected void updateStatusBarColor() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isFullScreenMode) {
            // The full-screen colour applies only in full screen mode; otherwise the colour from
            // attach comes back.
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.map_full_screen_status_bar));
        } else {
            resetStatusBarColor();
        }
    }

    /**
     * Sets the map's margins in the screen, in pixels.
     */
    protected void setMapViewMargin(int left, int top, int right, int bottom) {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mapView.getLayoutParams();
        // The map was added with FrameLayout.LayoutParams, so this cast holds.
        params.setMargins(left, top, right, bottom);
        mapView.setLayoutParams(params);
    }

    /**
     * Places the map's attribution and logo below the top bars ({@link #getMapboxLogoTopOffset()}).
     */
    protected void locateMapboxLogo() {
        locateMapboxLogo(getMapboxLogoTopOffset());
    }

    /**
     * Places the map's attribution and logo at the top right of the map, the given distance below its top.
     */
    protected void locateMapboxLogo(int topOffset) {
        // Does nothing while there is no map.
        if (wsiMap != null) {
            final int margin = getResources().getDimensionPixelSize(R.dimen.map_control_margin);
            // With an 8 px margin and a 40 px offset, the attribution sits 8 px from the right and
            // 48 px from the top.
            wsiMap.setAttributionGravityMargins(Gravity.TOP | Gravity.RIGHT, margin, topOffset + margin, margin, 0);
        }
    }

    /**
     * Places the map's attribution and logo.
     */
    protected void setMapAttributionPosition() {
        locateMapboxLogo();
    }

    /**
     * @return the summed heights of the host's visible views with the given ids
     */
    protected int getHeightSumOfRootViewChilds(int... ids) {
        int sum = 0;
        for (int id : ids) {
            final View view = Ui.viewById(rootView, id);
            // Ids with no view, and views that are hidden or gone, add nothing. Heights come from
            // the last layout, so they read 0 before the first one.
            if (view != null && view.getVisibility() == View.VISIBLE) {
                sum += view.getHeight();
            }
        }
        return sum;
    }

    /**
     * Places the screen's own map controls the given distances from the left and the top of the map; the
     * attribution is placed by {@link #setMapAttributionPosition()}.
     */
    public void setFullScreenMargin(int left, int top) {
    }

    /**
     * Shows the host's ads holder, except in landscape.
     */
    protected void updateAdHolderVisibility() {
        if (adHolder != null) {
            // GONE, not INVISIBLE, so in landscape the holder takes no space.
            adHolder.setVisibility(isLandscape ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onMapReady(WSIMapView mapView) {
        MLog.d.tagMsg(this, "map ready");
        // Placed again once the map is ready.
        setMapAttributionPosition();
    }

    @Override
    public void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode) {
        currentLayerDataDisplayMode = mode;
    }

    @Override
    public void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode) {
        MLog.d.tagMsg(this, "time display mode ", mode);
    }

    /**
     * Makes the callout of the tapped geo overlays: a line for each, with the overlay's name and place; a tap closes it.
     */
    @Override
    public View onOpenGeoCalloutView(WSIMapView mapView, ArrayList<WSIMapCalloutInfo> calloutInfo, Object miscData) {
        // Returning null means no callout opens.
        if (calloutInfo == null || calloutInfo.isEmpty()) {
            return null;
        }
        final Context context = mapView.getContext();
        final StringBuilder text = new StringBuilder();
        for (WSIMapCalloutInfo info : calloutInfo) {
            // A newline goes only between entries, never after the last one.
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(getString(R.string.map_callout_item, getOverlayName(info), info.latitude, info.longitude));
        }
        final TextView callout = new TextView(context);
        callout.setText(text);
        QpTooltipView.styleOverMap(callout, getResources().getDimensionPixelSize(R.dimen.map_control_margin));
        callout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        callout.setOnClickListener(v -> mapView.closeCallouts());
        return callout;
    }

    @Override
    public void onDismissGeoCalloutView(View calloutView, Object miscData) {
        MLog.d.tagMsg(this, "callout closed");
    }

    private String getOverlayName(WSIMapCalloutInfo info) {
        for (GeoOverlay overlay : wsiApp.getSettingsManager()
                .getMapSettings(WSIMapGeoDataOverlaySettings.class, settingsMode)
                .getGeoOverlays().getAvailableGeoOverlays()) {
            if (overlay.getType() == info.dataType) {
                return overlay.getName(getContext());
            }
        }
        // When no available overlay has this data type, the type's constant name is shown instead.
        return info.dataType.name();
    }

    private void updateLegend() {
        final Layer layer = getMapLayerSettings().getCurrentLayer();
        // With no current layer the legend is left empty.
        legend.setText(layer == null ? "" : layer.getName(getContext()));
    }

    private final WSIMapRasterLayerOverlaySettings.OnChangeListener layerSettingsListener =
            new WSIMapRasterLayerOverlaySettings.OnChangeListener() {
                @Override
                public void onCurrentMapLayerChanged(Layer layer) {
                    updateLegend();
                }

                @Override
                public void onCurrentLayerDataDisplayModeChanged(LayerDataDisplayMode mode) {
                }
            };

    /**
     * Hands the map's callbacks to the screen while its views exist.
     */
    private final WSIMapListener mapListener = new WSIMapListener() {
        @Override
        public void onMapReady(WSIMapView mapView) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onMapReady(mapView);
            }
        }

        @Override
        public void onActiveRasterLayerTilesFrameChanged(int frameIndex, int frameCount, long frameTime,
                                                         @Nullable WSIRasterLayerLoopTimes loopTimes) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onActiveRasterLayerTilesFrameChanged(frameIndex, frameCount, frameTime, loopTimes);
            }
        }

        @Override
        public void onActveRasterLayerLoopTimesChanged(WSIRasterLayerLoopTimes loopTimes) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onActveRasterLayerLoopTimesChanged(loopTimes);
            }
        }

        @Override
        public void onActiveRasterLayerChanged(WSIMapRasterLayer activeRasterLayer) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onActiveRasterLayerChanged(activeRasterLayer);
            }
        }

        @Override
        public void onActiveRasterLayerDataDisplayModeChanged(WSIMapRasterLayerDataDisplayMode mode) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onActiveRasterLayerDataDisplayModeChanged(mode);
            }
        }

        @Override
        public void onActiveRasterLayerTimeDisplayModeChanged(WSIMapRasterLayerTimeDisplayMode mode) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onActiveRasterLayerTimeDisplayModeChanged(mode);
            }
        }

        @Override
        public View onOpenGeoCalloutView(WSIMapView mapView, ArrayList<WSIMapCalloutInfo> calloutInfo, Object miscData) {
            // Returns null once the views are gone, so no callout opens.
            return mapCallbacksEnabled ? WSIMapBaseFragment.this.onOpenGeoCalloutView(mapView, calloutInfo, miscData) : null;
        }

        @Override
        public void onDismissGeoCalloutView(View calloutView, Object miscData) {
            if (mapCallbacksEnabled) {
                WSIMapBaseFragment.this.onDismissGeoCalloutView(calloutView, miscData);
            }
        }
    };
}
