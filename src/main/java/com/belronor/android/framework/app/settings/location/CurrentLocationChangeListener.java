package com.belronor.android.framework.app.settings.location;

/**
 * Told when the current location changes: another location is made current, or the GPS location
 * moves while it is the current one.
 */
public interface CurrentLocationChangeListener {

    /**
     * currLocation is null when there is no current location.
     */
    void onCurrentLocationChanged(WSILocation currLocation);
}
