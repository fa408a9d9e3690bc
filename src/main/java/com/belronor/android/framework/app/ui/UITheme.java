package com.belronor.android.framework.app.ui;

/**
 * The look of the app's pages; the map page lays itself out differently for each.
 */
public enum UITheme {
    /**
     * Constant names are the exact, case sensitive values of ui_theme.
     */
    CLASSIC,
    CAROUSEL,
    PHOTO,
    SCROLL
}
