package com.belronor.android.framework.app;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the app-wide services the screens reach with {@link #from(Context)}.
 */
public class WSIApp extends Application {

    public static WSIApp from(Context context) {
        return (WSIApp) context.getApplicationContext();
    }
}
