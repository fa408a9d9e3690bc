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
            if (key.startsWith(PREFIX) && key.endsWith(PageConfiguration.VIDEO_AD)) {
                String pageId = key.substring(PREFIX.length(), key.length() - PageConfiguration.VIDEO_AD.length());
                mPages.put(pageId, new PageConfiguration(Integer.parseInt(defaults.getProperty(key).trim())));
            }
        }
    }

    /**
     * The page's configuration, or null when the settings file configures nothing for it.
     */
    public PageConfiguration getPageConfiguration(String pageId) {
        return mPages.get(pageId);
    }
}
