package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.UITheme;

import java.util.Properties;

/**
 * User interface settings from the settings file: the theme ({@code ui_theme}) and the pages
 * configuration ({@code page.<page id>.<setting>}).
 */
public class WSIAppUiSettings {

    private final UITheme mUITheme;
    private final PagesConfiguration mPagesConfiguration;

    public WSIAppUiSettings(Context context) {
        Properties defaults = WSIApp.from(context).getSettingsManager().getDefaults();
        // valueOf is case sensitive and throws IllegalArgumentException for a name that is no
        // UITheme constant; a missing setting gives CLASSIC.
        mUITheme = UITheme.valueOf(defaults.getProperty("ui_theme", UITheme.CLASSIC.name()).trim());
        mPagesConfiguration = new PagesConfiguration(defaults);
    }

    public UITheme getUITheme() {
        return mUITheme;
    }

    public PagesConfiguration getPagesConfiguration() {
        return mPagesConfiguration;
    }
}
