package com.belronor.localization;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

/**
 * Picks the name for the user's locale from names keyed by locale: a language tag ("de-AT"), a
 * language ("de"), or null for the name of any locale.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /**
     * @param context gives the user's locale; without it, the default locale
     * @param names the names keyed by language tag, language or null
     * @param fallback the name when none of the names fits
     * @return the name of the locale's tag, else of its language, else the null key's, else the
     * fallback
     */
    public static String getName(final Context context, final Map<String, String> names,
                                 final String fallback) {
        // With a null context, the default locale is used.
        final Locale locale = context != null
                ? context.getResources().getConfiguration().locale : Locale.getDefault();
        // Lookup order for de-AT is "de-AT", then "de", then null. The map must allow get(null),
        // as HashMap does.
        for (final String key : new String[]{locale.toLanguageTag(), locale.getLanguage(), null}) {
            final String name = names.get(key);
            if (name != null) {
                return name;
            }
        }
        return fallback;
    }
}
