package com.belronor.wxlib.map.settings.rasterlayer;

/**
 * Restrictions for map looping depend on network type.
 * This class contains data restrictions.
 * 
 */
public class LoopingRestrictions {
    /**
     * Mobile Network default max loop length.
     */
    public static final int DEFAULT_CELL = 12;

    /**
     * Wifi network default max loop length.
     */
    public static final int DEFAULT_WIFI = 0;

    /**
     * Mobile Network (3G or 4G) max loop length.
     */
    public static int mobile = DEFAULT_CELL;

    /**
     * Wifi network max loop length.
     */
    public static int wifi = DEFAULT_WIFI;

    private LoopingRestrictions() {
    }
}
