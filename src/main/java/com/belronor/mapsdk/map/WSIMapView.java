package com.belronor.mapsdk.map;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.maps.MapView;
import com.weather.pangea.lifecycle.PangeaLifecycleCompositeObserver;

import java.util.ArrayList;

/**
 * The view of a map screen's map: the Mapbox map view, with pangea's layers on it, and over it the
 * callout view of tapped geo overlays until {@link #closeCallouts()}. A screen sets it up with
 * {@link #init} and then plays the map through {@link #getWSIMap()}.
 */
public class WSIMapView extends FrameLayout {

    private final MapView mMapView;
    private WSIMapImpl mWSIMap;
    private WSIMapListener mListener;
    private View mCalloutView;
    private Object mCalloutData;

    public WSIMapView(final Context context) {
        this(context, null);
    }

    public WSIMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The map view is added first, so callout views added later draw above it.
        mMapView = new MapView(context);
        addView(mMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the map up for a screen: its layers and overlays follow the screen's map settings, its
     * events reach the listener (first {@link WSIMapListener#onMapReady}) and its layers load while
     * the lifecycle is started and are freed when it is destroyed.
     *
     * @param settingsMode the mode of the screen's map settings
     * @param lifecycle the lifecycle of the screen's view
     */
    public void init(final int settingsMode, final WSIMapListener listener, final Lifecycle lifecycle) {
        // closeCallouts and openCallouts call the listener, so both need init first.
        mListener = listener;
        mWSIMap = new WSIMapImpl(this, mMapView, settingsMode, listener);
        final PangeaLifecycleCompositeObserver lifecycleObserver = new PangeaLifecycleCompositeObserver();
        // The map is attached before the observer is added, because adding it to the lifecycle at
        // once replays the lifecycle's current state to it.
        lifecycleObserver.attachObserver(mWSIMap);
        lifecycle.addObserver(lifecycleObserver);
        // mWSIMap must exist here, as it is the callback the Mapbox map calls when ready.
        mMapView.getMapAsync(mWSIMap);
    }

    /**
     * @return the map this view shows, null before {@link #init}
     */
    public WSIMap getWSIMap() {
        return mWSIMap;
    }

    /**
     * Closes the callout view, telling the listener.
     */
    public void closeCallouts() {
        final View calloutView = mCalloutView;
        if (calloutView == null) {
            return;
        }
        // Cleared before the listener runs, so a closeCallouts call from inside
        // onDismissGeoCalloutView returns at once instead of dismissing twice.
        mCalloutView = null;
        removeView(calloutView);
        mListener.onDismissGeoCalloutView(calloutView, mCalloutData);
    }

    /**
     * Shows the callout view the listener makes for the tapped overlays, in place of an open one.
     */
    void openCallouts(final ArrayList<WSIMapCalloutInfo> calloutInfo, final Object miscData) {
        // The old view's dismiss reaches the listener before the new view is asked for.
        closeCallouts();
        final View calloutView = mListener.onOpenGeoCalloutView(this, calloutInfo, miscData);
        // A null view leaves no callout open, though the old one is still closed.
        if (calloutView != null) {
            mCalloutView = calloutView;
            mCalloutData = miscData;
            addView(calloutView);
        }
    }
}
