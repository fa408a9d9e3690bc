package com.belronor.android.framework.app.settings.advertising;

import android.content.Context;

import com.belronor.android.framework.app.WSIApp;

/**
 * Advertising settings from the settings file.
 */
public class WSIAppAdvertisingSettings {

    private final String mVideoAdsURL;

    public WSIAppAdvertisingSettings(Context context) {
        mVideoAdsURL = WSIApp.from(context).getSettingsManager().getDefaults()
                .getProperty("video_ads_url", "").trim();
    }

    /**
     * The VAST address the map page's video ad is loaded from; empty when none is configured.
     */
    public String getVideoAdsURL() {
        return mVideoAdsURL;
    }
}
