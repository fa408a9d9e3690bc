/*
 * Holds one kept place and converts it two ways: to and from a Parcel (writeToParcel and the
 * Parcel constructor, which must use the same field order) and to and from JSON (toJson and
 * fromJson, which must use the same keys). The recent flag and recent state are the only fields
 * that can change after construction. Neither of them takes part in equals or hashCode.
 */
package com.belronor.android.framework.app.settings.location;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place the user keeps: its name, region and country, an optional nickname and its coordinates.
 * A location added from a search is a recent location; its state tells whether the user has saved
 * it ({@link #RECENT_LOCATION_STATE_SAVED}) or not yet (101).
 * Two locations are equal when they have the same name and coordinates.
 */
public class WSILocation implements Parcelable {

    /**
     * fromJson also uses this value when an entry has no "recentState" key, so older entries count
     * as saved.
     */
    public static final int RECENT_LOCATION_STATE_SAVED = 102;

    private final String mName;
    private final String mRegion;
    private final String mCountry;
    private final String mNickname;
    private final double mLatitude;
    private final double mLongitude;
    /**
     * Not final so the recent flag and state can be updated in place; equals ignores both fields,
     * so changing them never changes equality.
     */
    private boolean mRecentLocation;
    private int mRecentLocationState;

    public WSILocation(String name, String region, String country, String nickname,
                       double latitude, double longitude, boolean recentLocation, int recentLocationState) {
        mName = name;
        mRegion = region;
        mCountry = country;
        mNickname = nickname;
        mLatitude = latitude;
        mLongitude = longitude;
        mRecentLocation = recentLocation;
        mRecentLocationState = recentLocationState;
    }

    /**
     * Reads in exactly the order writeToParcel writes: four strings, two doubles, the flag as an
     * int (1 means true), then the state. Reordering either side corrupts every field after the
     * change.
     */
    protected WSILocation(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(),
                in.readDouble(), in.readInt() == 1, in.readInt());
    }

    /**
     * The nickname when the user gave one, else the name.
     */
    public String getShortDescription() {
        // TextUtils.isEmpty treats null and "" alike, so either kind of blank nickname falls back
        // to the name.
        return TextUtils.isEmpty(mNickname) ? mName : mNickname;
    }

    /**
     * The name followed by the region, and by the country when {@code withCountry} is true; parts
     * that are empty are left out.
     */
    public String getLongDescription(boolean withCountry) {
        // Example: name "Paris", region "Ile-de-France", country "France" with withCountry true
        // gives "Paris, Ile-de-France, France"; with an empty region it gives "Paris, France".
        StringBuilder description = new StringBuilder(mName);
        appendPart(description, mRegion);
        if (withCountry) {
            appendPart(description, mCountry);
        }
        return description.toString();
    }

    public boolean isRecentLocation() {
        return mRecentLocation;
    }

    void setRecentLocation(boolean recentLocation) {
        mRecentLocation = recentLocation;
    }

    public int getRecentLocationState() {
        return mRecentLocationState;
    }

    public void setRecentLocationState(int recentLocationState) {
        mRecentLocationState = recentLocationState;
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(mLatitude, mLongitude);
    }

    /**
     * org.json's put drops a key whose value is null. fromJson's optString then returns "" for
     * that key, so a null region, country or nickname comes back as an empty string.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("name", mName)
                .put("region", mRegion)
                .put("country", mCountry)
                .put("nickname", mNickname)
                .put("latitude", mLatitude)
                .put("longitude", mLongitude)
                .put("recent", mRecentLocation)
                .put("recentState", mRecentLocationState);
    }

    /**
     * Name, latitude and longitude are required, and getString/getDouble throw JSONException when
     * they are absent. The other keys are optional: the strings default to "" and the flag
     * defaults to false.
     */
    static WSILocation fromJson(JSONObject json) throws JSONException {
        return new WSILocation(json.getString("name"), json.optString("region"), json.optString("country"),
                json.optString("nickname"), json.getDouble("latitude"), json.getDouble("longitude"),
                json.optBoolean("recent"), json.optInt("recentState", RECENT_LOCATION_STATE_SAVED));
    }

    /**
     * Skipping null or empty parts keeps the text free of a dangling ", ".
     */
    private static void appendPart(StringBuilder description, String part) {
        if (!TextUtils.isEmpty(part)) {
            description.append(", ").append(part);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WSILocation)) {
            return false;
        }
        WSILocation other = (WSILocation) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the Double hash codes used in hashCode. TextUtils.equals also accepts null
        // names.
        return Double.compare(mLatitude, other.mLatitude) == 0
                && Double.compare(mLongitude, other.mLongitude) == 0
                && TextUtils.equals(mName, other.mName);
    }

    @Override
    public int hashCode() {
        // Combines exactly the three fields equals compares, so equal locations always hash alike.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + Double.valueOf(mLatitude).hashCode();
        return 31 * result + Double.valueOf(mLongitude).hashCode();
    }

    @Override
    public String toString() {
        return getLongDescription(true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mRegion);
        dest.writeString(mCountry);
        dest.writeString(mNickname);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mRecentLocation ? 1 : 0);
        dest.writeInt(mRecentLocationState);
    }

    /**
     * Android needs this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<WSILocation> CREATOR = new Creator<WSILocation>() {
        @Override
        public WSILocation createFromParcel(Parcel in) {
            return new WSILocation(in);
        }

        @Override
        public WSILocation[] newArray(int size) {
            return new WSILocation[size];
        }
    };
}
