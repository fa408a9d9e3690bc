package com.belronor.android.framework.app.settings.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.belronor.android.framework.log.ALog;
import com.belronor.android.framework.utils.PermissionUtils;
import com.belronor.android.weather.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's locations: the stationary locations in the user's order (the first one is the current
 * location unless the GPS location is), the recent locations among them that are not saved yet,
 * the locations alerts are sent for, and the GPS location with whether it is the current location
 * (follow-me) and an alert location. Everything is kept in {@link SharedPreferences}; a first start
 * takes the locations of the default-locations file shipped with the app ({@code res/raw}).
 * The GPS location comes from the {@link LocationManager} once the location permission is granted.
 * Used from the main thread.
 */
public class WSIAppLocationsSettings {

    /**
     * Renaming this file or any key below loses what users have already stored.
     */
    private static final String PREFERENCES_NAME = "locations_settings";
    private static final String KEY_STATIONARY_LOCATIONS = "stationary_locations";
    private static final String KEY_ALERT_LOCATIONS = "alert_locations";
    private static final String KEY_GPS_LOCATION_AS_CURRENT = "gps_location_as_current";
    private static final String KEY_GPS_LOCATION_AS_ALERT = "gps_location_as_alert";
    /**
     * SharedPreferences has no double type, so the coordinates are stored as the raw bits of the
     * double, which round-trip exactly.
     */
    private static final String KEY_GPS_LATITUDE = "gps_latitude";
    private static final String KEY_GPS_LONGITUDE = "gps_longitude";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final List<WSILocation> mStationaryLocations;
    private final List<WSILocation> mAlertLocations;
    /**
     * Copy-on-write lists let a listener unregister while it is being notified, without
     * ConcurrentModificationException.
     */
    private final List<GPSLocationStateListener> mGPSLocationStateListeners = new CopyOnWriteArrayList<>();
    private final List<CurrentLocationChangeListener> mCurrentLocationChangeListeners = new CopyOnWriteArrayList<>();
    private boolean mGPSLocationSetAsCurrent;
    private boolean mGPSLocationSetAsAlert;
    private WSILocation mGPSLocation;
    /**
     * True while a single-update request is pending, so no second request is started.
     */
    private boolean mObtainingGPSLocation;

    public WSIAppLocationsSettings(Context context) {
        mContext = context.getApplicationContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String stationary = mPreferences.getString(KEY_STATIONARY_LOCATIONS, null);
        // On a first start the default-locations file is used; nothing is written until a change
        // calls saveLocations, so the file is read again at each start until then.
        mStationaryLocations = readLocations(stationary != null ? stationary : readDefaultLocations());
        // By default there are no alert locations.
        mAlertLocations = readLocations(mPreferences.getString(KEY_ALERT_LOCATIONS, "[]"));
        mGPSLocationSetAsCurrent = mPreferences.getBoolean(KEY_GPS_LOCATION_AS_CURRENT, false);
        mGPSLocationSetAsAlert = mPreferences.getBoolean(KEY_GPS_LOCATION_AS_ALERT, false);
        // Only the latitude is checked, since both coordinates are always written together.
        if (mPreferences.contains(KEY_GPS_LATITUDE)) {
            mGPSLocation = createGPSLocation(Double.longBitsToDouble(mPreferences.getLong(KEY_GPS_LATITUDE, 0)),
                    Double.longBitsToDouble(mPreferences.getLong(KEY_GPS_LONGITUDE, 0)));
        }
        // This attempt starts before any listener can register, so listeners never hear its start.
        if (mGPSLocationSetAsCurrent) {
            obtainGPSLocation();
        }
    }

    /**
     * The stationary locations in the user's order, recent ones included.
     */
    public List<WSILocation> getStationaryLocations() {
        // Only the list is copied; its elements are the stored objects.
        return new ArrayList<>(mStationaryLocations);
    }

    /**
     * Removes a stationary location, and it stops being an alert location. The last stationary
     * location is kept, so the user always has a location; the result is false then, and for a
     * location that is not stored.
     */
    public boolean deleteStationaryLocation(WSILocation location) {
        // contains uses WSILocation.equals. A single remaining location is never removed.
        if (!mStationaryLocations.contains(location) || mStationaryLocations.size() == 1) {
            return false;
        }
        // Captured before removal, so listeners are told when the first location goes while it is
        // current.
        WSILocation current = getCurrentLocation();
        mStationaryLocations.remove(location);
        // Its alert entry is removed in the same save.
        mAlertLocations.remove(location);
        saveLocations();
        notifyIfCurrentLocationChanged(current);
        return true;
    }

    /**
     * Takes a location out of the recent locations: one the user saved (state 102) stays as a
     * stationary location, an unsaved one is removed.
     */
    public void deleteRecentLocation(WSILocation location) {
        // Found by equals; the state is read from the passed object, but the changes go to the
        // stored one.
        int index = mStationaryLocations.indexOf(location);
        if (index < 0) {
            return;
        }
        if (location.getRecentLocationState() == WSILocation.RECENT_LOCATION_STATE_SAVED) {
            WSILocation stored = mStationaryLocations.get(index);
            // The stored instance is changed, because the passed object may be a different but
            // equal one.
            stored.setRecentLocation(false);
            stored.setRecentLocationState(WSILocation.RECENT_LOCATION_STATE_SAVED);
            saveLocations();
        } else {
            // Refused when this is the last stationary location, which then stays recent.
            deleteStationaryLocation(location);
        }
    }

    /**
     * Moves a stationary location to {@code position} in the user's order.
     */
    public void fixLocationPosition(WSILocation location, int position) {
        if (!mStationaryLocations.contains(location)) {
            return;
        }
        WSILocation current = getCurrentLocation();
        // Removed first, so position counts without it.
        WSILocation stored = mStationaryLocations.remove(mStationaryLocations.indexOf(location));
        // Clamped to [0, size]; e.g. with 5 locations, position 9 becomes index 4 (the end) and -1
        // becomes 0.
        mStationaryLocations.add(Math.max(0, Math.min(position, mStationaryLocations.size())), stored);
        saveLocations();
        // A move to or from index 0 changes the current location, unless the GPS location is
        // current.
        notifyIfCurrentLocationChanged(current);
    }

    /**
     * Makes a stationary location an alert location. An unsaved recent location or one that is
     * not stored is refused (false).
     */
    public boolean addAlertLocation(WSILocation location) {
        int index = mStationaryLocations.indexOf(location);
        // The saved state is read from the stored instance.
        if (index < 0 || isNotSaved(mStationaryLocations.get(index))) {
            return false;
        }
        // An alert location is never added twice.
        if (!mAlertLocations.contains(location)) {
            // The stationary instance is stored, so both lists hold the same object; each list is
            // still written out on its own.
            mAlertLocations.add(mStationaryLocations.get(index));
            saveLocations();
        }
        return true;
    }

    public void deleteAlertLocation(WSILocation location) {
        // Nothing is written when the location was not an alert location.
        if (mAlertLocations.remove(location)) {
            saveLocations();
        }
    }

    public boolean isInAlertLocations(WSILocation location) {
        return mAlertLocations.contains(location);
    }

    public boolean isGPSLocationSetAsAlert() {
        return mGPSLocationSetAsAlert;
    }

    public void setGPSLocationAsAlert(boolean alert) {
        mGPSLocationSetAsAlert = alert;
        // apply writes asynchronously; no listener is told.
        mPreferences.edit().putBoolean(KEY_GPS_LOCATION_AS_ALERT, alert).apply();
    }

    public boolean isGPSLocationSetAsCurrent() {
        return mGPSLocationSetAsCurrent;
    }

    /**
     * Makes the GPS location the current location (follow-me) and obtains it anew.
     */
    public void setGPSLocationAsCurrent() {
        // Taken before the flag changes. Without a GPS fix yet, the current location stays the
        // first stationary one, and listeners hear nothing until a fix arrives.
        WSILocation current = getCurrentLocation();
        mGPSLocationSetAsCurrent = true;
        mPreferences.edit().putBoolean(KEY_GPS_LOCATION_AS_CURRENT, true).apply();
        notifyIfCurrentLocationChanged(current);
        // Listeners learn of the change before the new attempt starts.
        obtainGPSLocation();
    }

    /**
     * The last GPS location obtained, or null when none has been.
     */
    public WSILocation getGPSLocation() {
        return mGPSLocation;
    }

    /**
     * The GPS location when it is the current one and known, else the first stationary location
     * (null when there is none).
     */
    public WSILocation getCurrentLocation() {
        // In follow-me mode without a fix, the first stationary location is returned.
        if (mGPSLocationSetAsCurrent && mGPSLocation != null) {
            return mGPSLocation;
        }
        return mStationaryLocations.isEmpty() ? null : mStationaryLocations.get(0);
    }

    /**
     * @param obtainNow true to start obtaining the GPS location at once
     */
    public void registerGPSLocationStateListener(GPSLocationStateListener listener, boolean obtainNow) {
        // Listeners are told apart by equals; a duplicate is not added, but obtainNow still
        // applies.
        if (!mGPSLocationStateListeners.contains(listener)) {
            mGPSLocationStateListeners.add(listener);
        }
        if (obtainNow) {
            obtainGPSLocation();
        }
    }

    public void unregisterGPSLocationStateListener(GPSLocationStateListener listener) {
        mGPSLocationStateListeners.remove(listener);
    }

    /**
     * @param notifyNow true to tell the listener the current location at once
     */
    public void registerCurrentLocationChangeListener(CurrentLocationChangeListener listener, boolean notifyNow) {
        if (!mCurrentLocationChangeListeners.contains(listener)) {
            mCurrentLocationChangeListeners.add(listener);
        }
        if (notifyNow) {
            // May pass null when there is no current location.
            listener.onCurrentLocationChanged(getCurrentLocation());
        }
    }

    public void unregisterCurrentLocationChangeListener(CurrentLocationChangeListener listener) {
        mCurrentLocationChangeListeners.remove(listener);
    }

    /**
     * Takes the last known GPS fix, or asks the GPS provider for one. Without the location
     * permission or with GPS off the attempt fails at once.
     */
    @SuppressLint("MissingPermission")
    private void obtainGPSLocation() {
        // While a request is pending, a second call returns without calling any listener; the
        // pending request later reports to whoever is registered then.
        if (mObtainingGPSLocation) {
            return;
        }
        // Taken before the attempt and final, so the callbacks below report the state from its
        // start.
        final boolean prevStateReal = mGPSLocation != null;
        for (GPSLocationStateListener listener : mGPSLocationStateListeners) {
            listener.onGPSLocationPreGet(prevStateReal);
        }
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Any of the three failing ends the attempt at once, with onGPSLocationFailedObtain.
        if (locationManager == null || !LocationUtils.isGpsEnabled(mContext)
                || !PermissionUtils.isLocationPermissionsGranted(mContext)) {
            ALog.d.tagMsg(this, "GPS location can't be obtained: GPS off or no permission");
            for (GPSLocationStateListener listener : mGPSLocationStateListeners) {
                listener.onGPSLocationFailedObtain(prevStateReal);
            }
            return;
        }
        // A last known fix is used as it is, without asking for a fresh one.
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastKnown != null) {
            onGPSLocationObtained(lastKnown, prevStateReal);
            return;
        }
        // Set before the request, so calls made while it is pending return early.
        mObtainingGPSLocation = true;
        // Callbacks arrive on the main looper, matching this class's main-thread use.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Cleared before listeners are told, so a listener may start a new attempt.
                mObtainingGPSLocation = false;
                onGPSLocationObtained(location, prevStateReal);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                // GPS switched off while waiting counts as a failed attempt.
                mObtainingGPSLocation = false;
                for (GPSLocationStateListener listener : mGPSLocationStateListeners) {
                    listener.onGPSLocationFailedObtain(prevStateReal);
                }
            }
        }, Looper.getMainLooper());
    }

    private void onGPSLocationObtained(Location location, boolean prevStateReal) {
        // Taken before the GPS location is replaced, so current-location listeners are told only
        // when the current location really changes.
        WSILocation current = getCurrentLocation();
        mGPSLocation = createGPSLocation(location.getLatitude(), location.getLongitude());
        ALog.d.tagMsg(this, "GPS location obtained: ", mGPSLocation);
        // Stored as raw bits, like the keys' readers expect.
        mPreferences.edit()
                .putLong(KEY_GPS_LATITUDE, Double.doubleToLongBits(location.getLatitude()))
                .putLong(KEY_GPS_LONGITUDE, Double.doubleToLongBits(location.getLongitude()))
                .apply();
        // GPS-state listeners are told before current-location listeners.
        for (GPSLocationStateListener listener : mGPSLocationStateListeners) {
            listener.onGPSLocationObtained(prevStateReal);
        }
        notifyIfCurrentLocationChanged(current);
    }

    private void notifyIfCurrentLocationChanged(WSILocation previous) {
        WSILocation current = getCurrentLocation();
        // No call when both are null; a change between null and a location always notifies;
        // otherwise equals decides.
        if (current == null ? previous != null : !current.equals(previous)) {
            for (CurrentLocationChangeListener listener : mCurrentLocationChangeListeners) {
                listener.onCurrentLocationChanged(current);
            }
        }
    }

    /**
     * The GPS location is named by its coordinates.
     */
    private static WSILocation createGPSLocation(double latitude, double longitude) {
        // Locale.US keeps dots as decimal separators; e.g. 48.85661, 2.35222 gives "48.8566,
        // 2.3522".
        String name = String.format(Locale.US, "%.4f, %.4f", latitude, longitude);
        return new WSILocation(name, null, null, null, latitude, longitude, false,
                WSILocation.RECENT_LOCATION_STATE_SAVED);
    }

    /**
     * A location that is not recent always counts as saved.
     */
    private static boolean isNotSaved(WSILocation location) {
        return location.isRecentLocation()
                && location.getRecentLocationState() != WSILocation.RECENT_LOCATION_STATE_SAVED;
    }

    private void saveLocations() {
        // Both lists are written in one edit, so stored alerts never refer to a stale stationary
        // list.
        mPreferences.edit()
                .putString(KEY_STATIONARY_LOCATIONS, writeLocations(mStationaryLocations))
                .putString(KEY_ALERT_LOCATIONS, writeLocations(mAlertLocations))
                .apply();
    }

    private String readDefaultLocations() {
        try (InputStream in = mContext.getResources().openRawResource(R.raw.default_locations);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "[]";
        } catch (IOException e) {
            // Closing the stream can also raise this IOException.
            throw new IllegalStateException("default locations can't be read", e);
        }
    }

    /**
     * A single malformed entry fails the whole read; the exception leaves the constructor, and so
     * leaves getSettings too.
     */
    private static List<WSILocation> readLocations(String json) {
        List<WSILocation> locations = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                locations.add(WSILocation.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("stored locations are malformed", e);
        }
        return locations;
    }

    private static String writeLocations(List<WSILocation> locations) {
        JSONArray array = new JSONArray();
        try {
            for (WSILocation location : locations) {
                array.put(location.toJson());
            }
        } catch (JSONException e) {
            // A location that cannot be written to JSON stops the save with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }
}
