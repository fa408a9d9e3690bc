/*
 * Stand-in for the Mapbox Maps SDK for Android's UI settings (com.mapbox.mapboxsdk.maps.UiSettings): only where the
 * attribution sits (its gravity and margins); the stand-in map shows no attribution.
 */
package com.mapbox.mapboxsdk.maps;

import android.view.Gravity;

/**
 * Settings of the map's own UI.
 */
public final class UiSettings {

    private int attributionGravity = Gravity.BOTTOM | Gravity.START;
    private final int[] attributionMargins = new int[4];

    UiSettings() {
    }

    public void setAttributionGravity(int gravity) {
        attributionGravity = gravity;
    }

    public void setAttributionMargins(int left, int top, int right, int bottom) {
        attributionMargins[0] = left;
        attributionMargins[1] = top;
        attributionMargins[2] = right;
        attributionMargins[3] = bottom;
    }
}
