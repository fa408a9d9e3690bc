package com.belronor.android.framework.app.settings;

/**
 * Build-wide configuration of the app.
 */
public final class AppConfigInfo {

    /**
     * True in a debuggable build; {@link com.belronor.android.framework.app.WSIApp} sets it on create from
     * the application's debuggable flag.
     */
    public static boolean DEBUG = false;

    /**
     * Not instantiable; the class holds only static configuration.
     */
    private AppConfigInfo() {
    }
}
