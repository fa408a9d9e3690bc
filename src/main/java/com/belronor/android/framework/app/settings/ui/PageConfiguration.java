package com.belronor.android.framework.app.settings.ui;

import java.util.Properties;

/**
 * The configuration of one page.
 */
public class PageConfiguration {

    static final String VIDEO_AD = ".video_ad";
    static final String BANNER_AD = ".banner_ad";

    private final int mVideoAd;
    private final boolean mBannerAd;

    /**
     * @param prefix the page's settings prefix, {@code page.<page id>}
     */
    PageConfiguration(Properties defaults, String prefix) {
        // A value that is not a whole number throws NumberFormatException; a missing one means no
        // video ad.
        mVideoAd = Integer.parseInt(defaults.getProperty(prefix + VIDEO_AD, "0").trim());
        // Anything other than true, in any letter case, reads as false.
        mBannerAd = Boolean.parseBoolean(defaults.getProperty(prefix + BANNER_AD, "false").trim());
    }

    /**
     * The page's video ad: 0 none, 1 muted, 2 with sound.
     */
    public int getVideoAd() {
        return mVideoAd;
    }

    /**
     * True when the page shows the banner ad in the host's ads holder.
     */
    public boolean hasBannerAd() {
        return mBannerAd;
    }
}
