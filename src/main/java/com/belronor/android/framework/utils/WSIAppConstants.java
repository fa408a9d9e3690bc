/*
 * Holds app-wide constants on top of the inherited library Constants: cache lifetimes, update
 * intervals, request parameter names and URL suffixes, retry limits, network timeouts, sentinels,
 * SDK key selection and a shared JSON date format. Units differ by group. The cache lifetimes are
 * in seconds, while the TimeUnit-derived values and the timeouts are in milliseconds.
 */
package com.belronor.android.framework.utils;

import android.support.annotation.DrawableRes;

import com.belronor.android.weather.R;
import com.belronor.wxlib.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * Set of application constants of different types
 * @see Constants
 */
public class WSIAppConstants extends Constants {

    public static final int DEFAULT_TIME_TO_KEEP_MEDIA_RSS_DATA_CACHED = 300; /* 5 min*/

    public static final int DEFAULT_TIME_TO_KEEP_RSS_DATA_CACHED = 1800; /* 30 min*/

    public static final String DEFAULT_XML_ENCODING = "UTF-8";

    public static final String XML_MIME_TYPE = "text/xml";

    public static final int JOB_GCM_ID = 2010;

    public static final String gcmSendHost = "https://gcm-http.googleapis.com/gcm/send";

    /**
     * Five minutes converted to milliseconds gives 300,000, unlike the cache lifetimes above,
     * which are in seconds.
     */
    public static final long WEATHER_DATA_UPDATE_TOLERANCE = TimeUnit.MINUTES.toMillis(5);

    /**
     * Thirty minutes gives 1,800,000 ms.
     */
    public static final long WEATHER_DATA_SERVICE_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    public static final int MAX_LOCATION_SEARCH_FAILED_ATTEMPTS = 3;

    public static final String WEATHER_DATA_REQUEST_LOCALE_PARAM = "locale";
    public static final String WEATHER_DATA_REQUEST_LOCALE_KEY = "server_request_locale";
    public static final String WEATHER_DATA_FILTER_URL_PARAM = "filter";
    public static final String WEATHER_DATA_REPORT_URL_SUFFIX = "/Weather/Report/";

    public static final String LOCATION_CITIES_URL_SUFFIX = "Locations/Cities/";
    /**
     * The concatenations give "Locations/Cities/US/" and "Locations/Cities/Airport/". Both are
     * relative, with no leading slash, unlike the report suffix.
     */
    public static final String LOCATION_CITY_STATE_URL_SUFFIX = LOCATION_CITIES_URL_SUFFIX + "US/";
    public static final String LOCATION_AIRPORT_SUFFIX = LOCATION_CITIES_URL_SUFFIX + "Airport/";

    /**
     * Marks a day number that isn't valid.
     */
    public static final int INVALID_DAY_NUMBER = -1;

    public static final int LONG_PRESS_VIBRATION_MS = 50;

    /**
     * Fifteen minutes gives 900,000 ms.
     */
    public static final long HEADLINE_LOCATION_ITEM_START_TIME_SHIFT = TimeUnit.MINUTES.toMillis(15);

    public static final int PRECIP_PERCENT_STEPS = 5;

    public static final String DEVICE_REG_ID_KEY = "com.belronor.android.framework.app.notification.PushNotificationManagerImpl_reg_id";


    // timeout for server connection when try to download video thumb and sponsor ad image.
    public static final int SERVER_CONNECTION_TIMEOUT_FOR_BITMAP = 20 * 1000;

    // timeout for server reading when try to download video thumb and sponsor ad image.
    public static final int SERVER_READ_TIMEOUT_FOR_BITMAP = 20 * 1000;

    public static final int MAX_SPONSOR_BITMAP_DOWNLOADING_FAILED_ATTEMPTS = 7;

    public static final int MAX_VIDEO_THUMBNAIL_DOWNLOADING_FAILED_ATTEMPTS = 5;

    // time duration of a sponsor image downloading, in millisecond
    public static final int MAX_SPONSOR_IMAGE_DOWNLOADING_TIME = 5 * 1000;

    /**
     * Integer.MAX_VALUE marks that no headline background color is set.
     */
    public static final int HEADLINE_BACKGROUND_COLOR_UNDEFINED = Integer.MAX_VALUE;

    /**
     * Drawable used when an image resource is missing.
     */
    public static final @DrawableRes int MISSING_RES_ID = R.drawable.missing_thumb;

    private static final String SDK_KEY_FULL = "YOUR_SDK_KEY_FULL";
    static final String SDK_KEY_TRAFFIC = "YOUR_SDK_KEY_TRAFFIC";
    static final String SDK_KEY_WEATHER = "YOUR_SDK_KEY_WEATHER";

    /**
     * The full key is the one in use. The traffic and weather keys are visible only inside this
     * package.
     */
    public static final String SDK_TYPE_KEY = SDK_KEY_FULL;

    public static final boolean FIRE_AUTO_PLAY_ANALYTICS = false;

    /**
     * One shared formatter with a fixed pattern and the SERVICE_LOCALE inherited from Constants.
     */
    public static final SimpleDateFormat JSON_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", SERVICE_LOCALE);

}
