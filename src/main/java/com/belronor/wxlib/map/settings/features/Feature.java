package com.belronor.wxlib.map.settings.features;

/**
 * A feature of the map configuration: a named product that is enabled or not.
 */
public interface Feature {

    String getFeatureName();

    boolean isEnabled();
}
