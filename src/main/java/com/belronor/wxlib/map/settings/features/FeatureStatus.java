package com.belronor.wxlib.map.settings.features;

/**
 * Whether a configured feature is on.
 */
public enum FeatureStatus {
    ENABLED,
    DISABLED
}
