package com.belronor.android.framework.app.settings.advertising;

import android.content.Context;

import com.belronor.android.framework.app.WSIApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Advertising settings from the settings file: the video ads' address ({@code video_ads_url}) and the banner ad
 * ({@code banner_ad.provider}, {@code banner_ad.id} and the provider's parameters {@code banner_ad.param.<name>}).
 */
public class WSIAppAdvertisingSettings {

    private static final String BANNER_AD = "banner_ad.";
    /**
     * E.g. "banner_ad.param.keyword = sports" gives the parameter "keyword" with the value
     * "sports".
     */
    private static final String BANNER_AD_PARAM = BANNER_AD + "param.";

    private final String mVideoAdsURL;
    private final Advertising mBannerAd;

    public WSIAppAdvertisingSettings(Context context) {
        // This constructor runs inside the settings manager's lock; getDefaults reenters it.
        Properties defaults = WSIApp.from(context).getSettingsManager().getDefaults();
        // Values are trimmed, so whitespace alone in the file counts as empty.
        mVideoAdsURL = defaults.getProperty("video_ads_url", "").trim();
        String provider = defaults.getProperty(BANNER_AD + "provider", "").trim();
        // With no provider the other banner keys are ignored.
        if (provider.isEmpty()) {
            mBannerAd = null;
        } else {
            Map<String, String> adParams = new HashMap<>();
            // Keys of nested Properties defaults are included; values are trimmed, but names are
            // not.
            for (String key : defaults.stringPropertyNames()) {
                if (key.startsWith(BANNER_AD_PARAM)) {
                    adParams.put(key.substring(BANNER_AD_PARAM.length()), defaults.getProperty(key).trim());
                }
            }
            // A missing id becomes "", and the provider's validation then refuses it.
            mBannerAd = new Advertising(provider, defaults.getProperty(BANNER_AD + "id", "").trim(), adParams);
        }
    }

    /**
     * The VAST address the map page's video ad is loaded from; empty when none is configured.
     */
    public String getVideoAdsURL() {
        return mVideoAdsURL;
    }

    /**
     * The banner ad of the pages that show one, or null when the settings name no banner provider.
     */
    public Advertising getBannerAd() {
        return mBannerAd;
    }
}
