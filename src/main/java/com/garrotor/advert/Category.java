package com.garrotor.advert;

import java.util.Locale;

/**
 * The content category an ad is asked for; sent to the ad server in lower case.
 */
public enum Category {
    HOME_PAGE,
    WEATHER;

    String getName() {
        // Locale.US keeps the lower-casing the same under every device locale, giving "home_page".
        return name().toLowerCase(Locale.US);
    }
}
