package com.belronor.android.framework.app.settings.ui;

/**
 * The configuration of one page.
 */
public class PageConfiguration {

    static final String VIDEO_AD = ".video_ad";

    private final int mVideoAd;

    PageConfiguration(int videoAd) {
        mVideoAd = videoAd;
    }

    /**
     * The page's video ad: 0 none, 1 muted, 2 with sound.
     */
    public int getVideoAd() {
        return mVideoAd;
    }
}
