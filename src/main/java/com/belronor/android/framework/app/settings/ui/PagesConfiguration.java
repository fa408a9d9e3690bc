package com.belronor.android.framework.app.settings.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration of each page, keyed by the page's string id; built from the settings file entries
 * {@code page.<page id>.<setting>}.
 */
public class PagesConfiguration {

    private static final String PREFIX = "page.";

    private final Map<String, PageConfiguration> mPages = new HashMap<>();

    PagesConfiguration(Properties defaults) {
        for (String key : defaults.stringPropertyNames()) {
            int settingStart = key.lastIndexOf('.');
            // For page.home.banner_ad the prefix is page.home and the id is home. A key with no
            // id, such as page.banner_ad or page..banner_ad, is skipped.
            if (key.startsWith(PREFIX) && settingStart > PREFIX.length()) {
                String prefix = key.substring(0, settingStart);
                // Each of a page's settings puts the same id again with an equal configuration.
                mPages.put(prefix.substring(PREFIX.length()), new PageConfiguration(defaults, prefix));
            }
        }
    }

    /**
     * The page's configuration, or null when the settings file configures nothing for it.
     */
    public PageConfiguration getPageConfiguration(String pageId) {
        return mPages.get(pageId);
    }

    /**
     * True when the page shows the banner ad in the host's ads holder.
     */
    public boolean hasBannerAd(String pageId) {
        PageConfiguration page = mPages.get(pageId);
        return page != null && page.hasBannerAd();
    }
}
