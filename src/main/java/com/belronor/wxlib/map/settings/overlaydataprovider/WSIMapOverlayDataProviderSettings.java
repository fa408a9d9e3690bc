package com.belronor.wxlib.map.settings.overlaydataprovider;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belronor.wxlib.map.settings.MapConfiguration;

import java.util.Map;

/**
 * The overlay data provider of the map configuration ({@code <overlayDataProvider id="TeSerra">}):
 * the Tessera service the map's tiles come from. The preference {@link #KEY_TESSERA_DOMAIN}, when
 * set, replaces the configured domain (a test server's, for instance); created by the settings
 * manager.
 */
public class WSIMapOverlayDataProviderSettings {

    /** Preference: the domain (scheme, host and port) to use instead of the configured one. */
    public static final String KEY_TESSERA_DOMAIN = "tessera_domain";

    private final TeSerra mTeSerra;

    public WSIMapOverlayDataProviderSettings(final Context context) {
        Map<String, String> params = null;
        for (final MapConfiguration.Element element
                : MapConfiguration.get(context).getElements("overlayDataProvider")) {
            // When several providers have this id, the last one wins.
            if ("TeSerra".equals(element.getAttribute("id"))) {
                params = element.getParams();
            }
        }
        // Without this provider no tiles can be requested, so creating the settings fails at once.
        if (params == null) {
            throw new IllegalStateException("no TeSerra overlay data provider configured");
        }
        // Any stored domain replaces the configured one; only an unset preference falls back to
        // the configuration.
        final String domain = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_TESSERA_DOMAIN, params.get("TesseraDomain"));
        // Parameters missing from the configuration reach TeSerra as null.
        mTeSerra = new TeSerra(domain, params.get("TesseraRelease"), params.get("TesseraCulture"),
                params.get("TesseraMemberId"), params.get("TesseraMapId"));
    }

    public TeSerra getTeSerra() {
        return mTeSerra;
    }
}
