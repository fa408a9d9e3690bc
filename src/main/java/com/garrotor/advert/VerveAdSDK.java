package com.garrotor.advert;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.DelegateActivity;
import com.garrotor.advert.state.AdSdkState;

import org.json.JSONException;

/**
 * The ad SDK's entry point. Initialised once per process, it keeps the SDK's switch and the remote config, gives
 * access to the stored state and starts the session tracking ({@link AppSessionTracker}).
 * <p/>
 * The ad server's base URL is a setting: the preference {@code serverUrl} of {@link #PREFS} when set, else the
 * string resource {@code advert_server_url}.
 */
public final class VerveAdSDK {
    public static final String PREFS = "com.garrotor.advert.sdk";

    private static final String SDK_VERSION = "3.7.5";

    /**
     * Published only inside the class lock, after the stored switch and the init time are written.
     */
    private static volatile VerveAdSDK instance;

    /** When this process initialised the SDK; 0 while it has not (jobs started by the system). */
    private static volatile long initStartTime;

    private final Application application;
    private final LifecycleComponent sessionTracker = new AppSessionTracker();

    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    public interface InitializationCallback {
        void onChecked(boolean isInitialized);
    }

    private VerveAdSDK(Application application) {
        this.application = application;
    }

    /**
     * @throws IllegalStateException if the SDK was not initialised in this process
     */
    @NonNull
    public static VerveAdSDK instance() {
        // Read once into a local so that the null check and the return see the same value.
        VerveAdSDK sdk = instance;
        if (sdk == null) {
            throw new IllegalStateException("AdSdk is not initialized");
        }
        return sdk;
    }

    /** Initialises the SDK switched on. */
    public static void initialize(@NonNull Application app, @Nullable String partnerKeyword,
                                  @NonNull InitializationListener listener) {
        initialize(app, partnerKeyword, 1, listener);
    }

    /**
     * Initialises the SDK once per process and tells the listener on the main thread; later calls only tell it.
     *
     * @param partnerKeyword the keyword of the ad requests; empty keeps the stored one
     * @param enabled        1 switches the SDK on, 0 off (kept across app starts)
     */
    public static void initialize(@NonNull Application app, @Nullable String partnerKeyword, int enabled,
                                  @NonNull final InitializationListener listener) {
        final VerveAdSDK sdk;
        boolean created = false;
        // The lock lets only the first call create the instance. The created flag then lets only
        // that call start the tracker, outside the lock.
        synchronized (VerveAdSDK.class) {
            if (instance == null) {
                AppUtils.init(app);
                if (!TextUtils.isEmpty(partnerKeyword)) {
                    ServiceUtils.storePartnerKeyword(app, partnerKeyword);
                }
                // apply() updates the in-memory preferences at once, so isOn and isInitialized in
                // this process see the new values before they reach disk.
                prefs(app).edit().putBoolean("on", enabled != 0).putBoolean("initialized", true).apply();
                initStartTime = System.currentTimeMillis();
                instance = new VerveAdSDK(app);
                created = true;
            }
            sdk = instance;
        }
        if (created) {
            sdk.start();
        }
        // Every call, first or later, has its listener called on the main thread with the same
        // instance.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized(sdk);
            }
        });
    }

    /**
     * Starts the session tracking and tells it whether the server has the SDK switched on: a config never fetched
     * has it off, which makes the tracker fetch one.
     */
    private void start() {
        sessionTracker.start(application);
        // Anything but 1 in config17 counts as off, and that includes the empty config.
        sessionTracker.onEnabledChanged(isSwitchedOn(getSdkConfig(application)));
    }

    /** Tells on the main thread whether the SDK was ever initialised in this app. */
    public static void isInitialized(@NonNull Application app, @NonNull final InitializationCallback callback) {
        // The stored flag outlives the process, so this is true after any earlier initialisation,
        // even before this process initialises.
        final boolean initialized = instance != null || prefs(app).getBoolean("initialized", false);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onChecked(initialized);
            }
        });
    }

    public static String sdkVersion() {
        return SDK_VERSION;
    }

    /** Whether the app has the SDK switched on (on unless initialised with 0). */
    public static boolean isOn(@NonNull Context context) {
        return prefs(context).getBoolean("on", true);
    }

    /** The stored remote config, or the empty one while none was fetched. */
    @NonNull
    public static SdkConfig getSdkConfig(@NonNull Context context) {
        // An unreadable stored config is logged and then treated like a missing one.
        String json = prefs(context).getString("config", null);
        if (json != null) {
            try {
                return SdkConfig.parse(json);
            } catch (JSONException e) {
                VerveLog.error("Stored config unreadable: " + e.getMessage());
            }
        }
        return SdkConfig.empty();
    }

    /** Keeps a fetched config. */
    public static void storeSdkConfig(@NonNull Context context, @NonNull SdkConfig config) {
        // commit() writes synchronously, so the config is on disk when this returns.
        prefs(context).edit().putString("config", config.toJson()).commit();
    }

    @NonNull
    public static AdSdkState getSdkState(@NonNull Context context) {
        return new AdSdkState();
    }

    /** The time this process initialised the SDK, 0 if it has not. */
    public static long getInitStartTime(@NonNull Context context) {
        return initStartTime;
    }

    /** The ad server's base URL (see the class comment). */
    @NonNull
    public static String getServerUrl(@NonNull Context context) {
        String url = prefs(context).getString("serverUrl", null);
        return url != null ? url : context.getString(R.string.advert_server_url);
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives the same preferences file whatever context a
        // caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean isSwitchedOn(SdkConfig config) {
        return config.getConfig17().getValue() == 1;
    }

    @Nullable
    public String getPartnerKeyword() {
        return ServiceUtils.loadPartnerKeyword(application);
    }

    /** The SDK's own activity, which shows full-screen ads. */
    public String getActivityClassName() {
        return DelegateActivity.class.getName();
    }

    /** A config was fetched at least once. */
    public boolean isConfigured() {
        // True as soon as the key exists, even when the stored JSON cannot be parsed.
        return prefs(application).contains("config");
    }

    /** The mode the server set (4: notify the user of SDK updates). */
    public int getMode() {
        return getSdkConfig(application).getGeneralConfig().getMode();
    }

    public boolean isReady(@NonNull Context context) {
        return isConfigured() && isOn(context);
    }

    /** Sets the level from which the SDK logs (an {@link android.util.Log} level). */
    public void setLogPrintLevel(int level) {
        VerveLog.setLogLevel(level);
    }

    /** A new config came: the session tracking follows the server's switch. */
    void onConfigChanged(@NonNull SdkConfig newConfig, @NonNull SdkConfig oldConfig) {
        sessionTracker.onEnabledChanged(isSwitchedOn(newConfig));
    }
}
