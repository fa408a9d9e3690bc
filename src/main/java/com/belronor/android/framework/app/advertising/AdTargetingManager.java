package com.belronor.android.framework.app.advertising;

import android.os.Bundle;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.settings.location.GeoPoint;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;

import java.util.Locale;

/**
 * The targeting the ad requests carry: the coordinates of the app's current location, rounded to two decimals,
 * as {@code lat} and {@code lon}.
 */
public class AdTargetingManager {

    private final WSIApp mWsiApp;

    /**
     * Package-private: only AdViewController creates one, for its host's application.
     */
    AdTargetingManager(WSIApp wsiApp) {
        mWsiApp = wsiApp;
    }

    /**
     * True when there is targeting to add: the app has a current location.
     */
    public boolean hasAdTargeting() {
        return getCurrentLocation() != null;
    }

    /**
     * Adds the targeting to the provider's request extras.
     */
    public void addTargeting(AdViewController.AdProvider provider, Bundle extras) {
        // The location is read again here, so it can differ from what hasAdTargeting saw; with no
        // location the extras stay untouched.
        WSILocation location = getCurrentLocation();
        if (location != null) {
            GeoPoint point = location.getGeoPoint();
            // Locale.US keeps a dot as the decimal separator; e.g. 48.8566 gives "48.86" and
            // -0.127 gives "-0.13".
            extras.putString("lat", String.format(Locale.US, "%.2f", point.latitude));
            extras.putString("lon", String.format(Locale.US, "%.2f", point.longitude));
        }
    }

    private WSILocation getCurrentLocation() {
        return mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class).getCurrentLocation();
    }
}
