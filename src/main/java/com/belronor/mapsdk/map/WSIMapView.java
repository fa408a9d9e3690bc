package com.belronor.mapsdk.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The view of a map screen's map: shows the map and, over it, the callout view of tapped geo
 * overlays until {@link #closeCallouts()}.
 */
public class WSIMapView extends FrameLayout {

    private WSIMap mWSIMap;
    private WSIMapListener mListener;
    private View mCalloutView;
    private Object mCalloutData;

    public WSIMapView(final Context context) {
        super(context);
    }

    public WSIMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the map this view shows, null before it is set up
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
        mCalloutView = null;
        removeView(calloutView);
        if (mListener != null) {
            mListener.onDismissGeoCalloutView(calloutView, mCalloutData);
        }
    }

    /**
     * Shows the callout view the listener makes for the tapped overlays, in place of an open one.
     */
    void openCallouts(final ArrayList<WSIMapCalloutInfo> calloutInfo, final Object miscData) {
        closeCallouts();
        if (mListener == null) {
            return;
        }
        final View calloutView = mListener.onOpenGeoCalloutView(this, calloutInfo, miscData);
        if (calloutView != null) {
            mCalloutView = calloutView;
            mCalloutData = miscData;
            addView(calloutView);
        }
    }
}
