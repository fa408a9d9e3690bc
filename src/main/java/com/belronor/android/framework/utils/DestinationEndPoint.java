package com.belronor.android.framework.utils;

/**
 * The screens the navigator can open, each with the string id its page is configured under.
 */
public enum DestinationEndPoint {
    /**
     * The constant names are used as fragment tags and read back with valueOf, so renaming a
     * constant changes those tags.
     */
    HOME("home"),
    MAP("map"),
    ALERT_MAP("alert_map"),
    LOCATIONS("locations"),
    LOCATION_SEARCH("location_search"),
    LOCATION_NICKNAME("location_nickname"),
    SETTINGS_OTHER("settings_other");

    private final String mStrID;

    DestinationEndPoint(String strID) {
        mStrID = strID;
    }

    public String getStrID() {
        return mStrID;
    }
}
