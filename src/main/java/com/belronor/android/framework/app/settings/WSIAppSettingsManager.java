package com.belronor.android.framework.app.settings;

import android.content.Context;
import android.util.Pair;

import com.belronor.android.weather.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Creates and holds the app's settings objects, one per class (map settings: one per class and settings
 * mode). A settings class is created through its public constructor taking a {@link Context} (map
 * settings: a {@link Context} and the int settings mode). Settings store their values in
 * SharedPreferences; their defaults come from the plain settings file {@code res/raw/app_settings}
 * ({@link #getDefaults()}).
 */
public class WSIAppSettingsManager {

    private final Context mContext;
    /**
     * One instance per settings class; every call returns that same object.
     */
    private final Map<Class<?>, Object> mSettings = new HashMap<>();
    /**
     * Pair compares both the class and the mode, so each mode gets its own object.
     */
    private final Map<Pair<Class<?>, Integer>, Object> mMapSettings = new HashMap<>();
    private Properties mDefaults;

    public WSIAppSettingsManager(Context context) {
        // The application context, so held settings never keep an activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot create two instances. Settings constructors run under
     * this lock and may call back into the manager, since Java locks are reentrant.
     */
    public synchronized <T> T getSettings(Class<T> settingsClass) {
        Object settings = mSettings.get(settingsClass);
        if (settings == null) {
            settings = create(settingsClass, new Class<?>[]{Context.class}, mContext);
            mSettings.put(settingsClass, settings);
        }
        return settingsClass.cast(settings);
    }

    public synchronized <T> T getMapSettings(Class<T> settingsClass, int settingsMode) {
        Pair<Class<?>, Integer> key = new Pair<Class<?>, Integer>(settingsClass, settingsMode);
        Object settings = mMapSettings.get(key);
        if (settings == null) {
            settings = create(settingsClass, new Class<?>[]{Context.class, int.class}, mContext, settingsMode);
            mMapSettings.put(key, settings);
        }
        return settingsClass.cast(settings);
    }

    /**
     * The default values of all settings, read once from {@code res/raw/app_settings}.
     */
    public synchronized Properties getDefaults() {
        // Nothing is cached when the read fails, so the next call tries again.
        if (mDefaults == null) {
            Properties defaults = new Properties();
            try (InputStream in = mContext.getResources().openRawResource(R.raw.app_settings)) {
                defaults.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("app settings file unreadable", e);
            }
            mDefaults = defaults;
        }
        return mDefaults;
    }

    private static <T> T create(Class<T> settingsClass, Class<?>[] parameterTypes, Object... args) {
        try {
            // getConstructor finds only public constructors. A missing one, or an exception thrown
            // by the constructor, is wrapped in IllegalArgumentException.
            return settingsClass.getConstructor(parameterTypes).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create settings " + settingsClass.getName(), e);
        }
    }
}
