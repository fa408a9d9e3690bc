package com.belronor.android.framework.app.settings.advertising;

import java.util.Map;

/**
 * One ad of the settings: the provider that shows it, its ad unit id at the ad network and the parameters its
 * provider hands on to the ad network.
 */
public class Advertising {

    /**
     * The parameters the ad's provider reads.
     */
    public static class SharedParams {

        /**
         * The parameters by name; never null.
         */
        public final Map<String, String> adParams;

        /**
         * Only Advertising creates these.
         */
        SharedParams(Map<String, String> adParams) {
            this.adParams = adParams;
        }
    }

    /**
     * Final, but the map it wraps is stored as passed in.
     */
    public final SharedParams sharedParams;

    private final String mProvider;
    private final String mId;

    /**
     * Package-private: WSIAppAdvertisingSettings builds it from the settings file. The map is kept
     * as passed, not copied.
     */
    Advertising(String provider, String id, Map<String, String> adParams) {
        mProvider = provider;
        mId = id;
        sharedParams = new SharedParams(adParams);
    }

    /**
     * The name of the provider that shows the ad (AdMob, DFPVerve or DTB).
     */
    public String getProvider() {
        return mProvider;
    }

    /**
     * The ad unit id at the ad network; empty when the settings give none.
     */
    public String getId() {
        return mId;
    }
}
