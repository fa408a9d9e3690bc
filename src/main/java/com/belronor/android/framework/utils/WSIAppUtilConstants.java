package com.belronor.android.framework.utils;

import com.belronor.android.weather.R;

import java.util.TimeZone;

/**
 * Shared keys, actions, icons and limits for the framework; the string values are matched by
 * senders and receivers, so changing one breaks every party that still uses the old text.
 */
public class WSIAppUtilConstants {

	/**
	* This ICON used if data was not loaded from server
	*/
	public static final int NO_DATA_ICON_ID = R.drawable.wx_86;

	/**
	* This ICON used for ad-hoc.
	*/
	public static final int ADHOC_ICON_ID = R.drawable.wx_adhoc;

	/**
	* This string used if data was not loaded from server
	*/
	public static final String NO_DATA = "-";

	/**
	 * Joined with a name to build a status bar image resource name.
	 */
	public static final String SB_IMAGE_PREFIX = "sb_";

	/**
	 * Joined with a name to build a weather icon resource name, as in wx_86 for NO_DATA_ICON_ID.
	 */
	public static final String WEATHER_ICON_PREFIX = "wx_";

    /**
     * MIME type used for XML content.
     */
    public static final String XML_MIME_TYPE = "text/xml";

	/**
	 * Wildcard types; they match any image or video subtype and do not name one format.
	 */
	public static final String IMAGE_MIME_TYPE = "image/*";

	public static final String VIDEO_MIME_TYPE = "video/*";

	/**
	 * The key text is misspelled ("latidue"); it must stay as written, because putting and getting
	 * the extra only work when both sides use the same string.
	 */
	public static final String PARAM_HEADLINE_ITEM_LATITUDE = "headline_item_latidue";

	public static final String PARAM_HEADLINE_ITEM_LONGITUDE = "headline_item_longitude";

	public static final String PARAM_HEADLINE_ITEM_RASTER_OVERLAYS = "headline_item_raster_overlays";

	public static final String PARAM_HEADLINE_ITEM_GEO_OVERLAYS = "headline_item_geo_overlays";

	public static final String PARAM_HEADLINE_ITEM_RADIUS_DEGREES = "headline_item_radius_degrees";

	public static final String PARAM_MAP_DEFAULT_LOCATION = "map_default_location";

	public static final String PARAM_MAP_DEFAULT_ZOOM_LEVEL = "map_default_zoom_level";

    /**
     * Same instance as WSIAppConstants.GMT, kept here so utility code can use it without going to
     * the other class.
     */
    public static final TimeZone GMT = WSIAppConstants.GMT;

    public static final String PARAM_FORECAST_NAVIGATION_POSITION = "forecast_navigation_position";


	/**
	 * The tolerance for determination that the app should register again with the Push server while
	 * the app is in the background (so won't do it unless at least this number of days has elapsed since
	 * the previous registration with the push server).
	 */
	public static final long PUSH_REGISTER_TOLERANCE_DAYS = 2L;

	/**
	 * Count of failed attempts at getting the override config.
	 */
	public static final int OVERRIDE_CONFIG_GET_FAILED_ATTEMPTS = 3;

	// Two minutes, in milliseconds
	public static final long LOCATION_UPDATE_TIMEOUT = 120000L;

    // The minimum distance between location updates, 1 km
    public static final float MIN_LOCATION_UPDATES_DISTANCE =  1000;

	/**
	 * Every action string shares this namespace prefix so it does not collide with platform
	 * actions or other apps' actions.
	 */
	public final static String ACTION_GPS_UPDATED = "wsi.intent.action.framework.app.GPS_UPDATED";
    public final static String ACTION_GPS_FEATURE_ACTIVATED = "wsi.intent.action.framework.app.GPS_FEATURE_ACTIVATED";
    public final static String ACTION_GPS_FEATURE_DEACTIVATED = "wsi.intent.action.framework.app.GPS_FEATURE_DEACTIVATED";
	public final static String ACTION_LAUNCH_INIT_SCREEN = "wsi.intent.action.framework.app.LAUNCH_INIT_SCREEN";
	public final static String ACTION_LAUNCH_INIT_SCREEN_FOR_RESULT = "wsi.intent.action.framework.app.LAUNCH_INIT_SCREEN_FOR_RESULT";
    public final static String ACTION_NOTIFICATION_ACKNOWLEDGE_HEADLINE_ALERT_BY_TAP = "wsi.intent.action.framework.app.ACKNOWLEDGE_HEADLINE_ALERT_BY_TAP";
    public final static String ACTION_NOTIFICATION_ACKNOWLEDGE_ADHOC_EVENT_BY_TAP = "wsi.intent.action.framework.app.ACKNOWLEDGE_ADHOC_EVENT_BY_TAP";
    public final static String ACTION_LOCATION_DETERMINATION = "wsi.intent.action.framework.app.LOCATION_DETERMINATION";
    public final static String ACTION_LOCATION_DETERMINATION_TIMEOUT = "wsi.intent.action.framework.app.LOCATION_DETERMINATION_TIMEOUT";
    /**
     * Prefix only; the full action is made by appending text to it, so receivers must match on the
     * prefix rather than on an exact action.
     */
    public final static String ACTION_CONFIGURE_WIDGET_PREFIX = "wsi.intent.action.framework.app.CONFIGURE_WIDGET_";
	public static final String ACTION_STATION_NOT_CONFIGURED = "wsi.intent.action.framework.app.STATION_NOT_CONFIGURED";
	public static final String ACTION_STATION_CONFIGURED = "wsi.intent.action.framework.app.STATION_CONFIGURED";

    public static final String WSI_APP_ACTION_UPDATE_GPS_LOCATION = "wsi.intent.action.framework.app.UPDATE_GPS_LOCATION";

    public static final String WSI_APP_ACTION_GPS_LOCATION_CHANGED = "wsi.intent.action.framework.app.MOBILE_LOCATION_CHANGED";

	public static final String WSI_APP_ACTION_HOME_LOCATION_CHANGED = "wsi.intent.action.framework.app.HOME_LOCATION_CHANGED";

    public static final String WSI_APP_ACTION_CURRENT_LOCATION_CHANGED = "wsi.intent.action.framework.app.CURRENT_LOCATION_CHANGED";

	public static final String WSI_APP_ACTION_FORECAST_DATA_UPDATED = "wsi.intent.action.framework.app.FORECAST_DATA_UPDATED";

    // Action message with update alert and weather forecast data for alert location
    public static final String WSI_APP_ACTION_UPDATE_WEATHER_FORECAST_DATA_FOR_ALERT_LOCATION = "wsi.intent.action.framework.app.UPDATE_WEATHER_FORECAST_DATA_FOR_ALERT_LOCATION";

    // Action message with update alert and weather forecast data for current location
    public static final String WSI_APP_ACTION_UPDATE_WEATHER_FORECAST_DATA_FOR_CURRENT_LOCATION = "wsi.intent.action.framework.app.UPDATE_WEATHER_FORECAST_DATA_FOR_CURRENT_LOCATION";

    // Action message with update alert and weather data
    public static final String WSI_APP_ACTION_UPDATE_STATUS_BAR_WITH_WEATHER_DATA = "wsi.intent.action.framework.app.UPDATE_EXTERNAL_COMPONENT_WITH_WEATHER_DATA";

	// Action message with update alert and headlines
	public static final String WSI_APP_ACTION_UPDATE_STATUS_BAR_WITH_HEADLINES = "wsi.intent.action.framework.app.UPDATE_EXTERNAL_COMPONENT_WITH_HEADLINES";

	/**
	 * Same value pattern as the weather data and headline actions, all under
	 * UPDATE_EXTERNAL_COMPONENT_WITH_, so status bar names here map to external-component action
	 * strings.
	 */
	public static final String WSI_APP_ACTION_UPDATE_STATUS_BAR_WITH_ADHOC = "wsi.intent.action.framework.app.UPDATE_EXTERNAL_COMPONENT_WITH_ADHOC_PUSH_NOTIFICATION";

	/**
	 * Extra key, despite the action-style prefix on its value.
	 */
	public static final String ALERT_VISIBLE_KEY = "wsi.intent.action.framework.app.extra.ALERT_VISIBLE";

	public static final String WSI_APP_ACTION_REFRESH_STATUS_BAR_NOTIFICATION = "wsi.intent.action.framework.app.REFRESH_STATUS_BAR_NOTIFICATION";

    public static final String WSI_APP_ACTION_EXTERNAL_COMPONENT_CONFIG_CHANGED = "wsi.intent.action.framework.app.CONFIG_CHANGED";

    // This message represents actions which should be done by external app when
	// some specific external component is enabled
    public static final String WSI_APP_ACTION_ON_EXTERNAL_COMPONENT_ENABLED = "wsi.intent.action.framework.app.EXTERNAL_COMPONENT_ENABLED";

    // This message represents actions which should be done by external app when
	// WSI home screen widget is enabled
    public static final String WSI_APP_ACTION_ON_WIDGET_ENABLED = "wsi.intent.action.framework.app.WIDGET_ENABLED";

    // This message represents actions which should be done by external app when
	// WSI home screen widget is disabled
	public static final String WSI_APP_ACTION_ON_WIDGET_DISABLED =
			"wsi.intent.action.framework.app.WIDGET_DISABLED";

    // This message represents actions which should be done by external app when
	// ALL external components are disabled
	public static final String WSI_APP_ACTION_ON_ALL_EXTERNAL_COMPONENTS_DISABLED =
			"wsi.intent.action.framework.app.ALL_EXTERNAL_COMPONENTS_DISABLED";

    // This message represents actions which should be done by external app when
	// status bar notifications are disabled
    public static final String WSI_APP_ACTION_ON_STATUS_BAR_NOTIFICATIONS_DISABLED =
			"wsi.intent.action.framework.app.STATUS_BAR_NOTIFICATIONS_DISABLED";

    // This message represents actions which should be done by external app when
	// status bar notifications are enabled
    public static final String WSI_APP_ACTION_ON_STATUS_BAR_NOTIFICATIONS_ENABLED =
			"wsi.intent.action.framework.app.STATUS_BAR_NOTIFICATIONS_ENABLED";

    // This message indicates that a timer should be rescheduled.
	public static final String WSI_APP_ACTION_CONTINUE_SCHEDULE =
			"wsi.intent.action.framework.app.CONTINUE_SCHEDULE";

    /**
     * Broadcast when a mobile location update fails.
     */
    public static final String WSI_APP_ACTION_MOBILE_LOCATION_UPDATE_FAILED =
			"wsi.intent.action.framework.app.MOBILE_LOCATION_UPDATE_FAILED";

    /**
     * Action that asks for a headlines update to run.
     */
    public static final String WSI_APP_ACTION_PERFORM_HEADLINES_UPDATE =
			"wsi.intent.action.framework.app.PERFORM_HEADLINES_UPDATE";

    /**
     * Action that asks for an ad-hoc update to run.
     */
    public static final String WSI_APP_ACTION_PERFORM_AD_HOC_UPDATE =
			"wsi.intent.action.framework.app.PERFORM_AD_HOC_UPDATE";

    // This message represent extras, which pass location object
	public static final String WSI_APP_EXTRA_LOCATION = "wsi.intent.action.framework.app.LOCATION";

	// This message as a request to cancel requesting GPS locations updates
	public static final String WSI_ACTION_CANCEL_UPDATES =
			"wsi.intent.action.framework.app.CANCEL_UPDATES";

	/**
	 * Framework action for a time zone change; it is a separate string from the platform's own
	 * time zone action.
	 */
	public static final String WSI_ACTION_TIMEZONE_CHANGED =
			"wsi.intent.action.framework.app.TIMEZONE_CHANGED";

	/**
	 * Carries the device lock state.
	 */
	public static final String WSI_APP_ACTION_DEVICE_LOCK_STATE =
			"wsi.intent.action.framework.app.DEVICE_LOCK_STATE";

	/**
	 * Extra holding an intent object.
	 */
	public static final String EXTRA_INTENT_OBJECT =
			"wsi.intent.action.framework.app.extra.INTENT_OBJECT";

	/**
	 * Extra holding the temperature unit.
	 */
	public static final String EXTRA_TEMP_UNIT =
			"wsi.intent.action.framework.app.extra.TEMP_UNIT";

	/**
	 * Extra flag for opening a widget in edit mode.
	 */
	public static final String EXTRA_WIDGET_EDIT =
			"wsi.intent.action.framework.app.extra.EDIT";

    /**
     * Kilometres, while MIN_LOCATION_UPDATES_DISTANCE is in metres; both equal 1 km, so keep their
     * units apart when comparing them.
     */
    public static final double GPS_LOCATION_TOLERANCE_KM = 1.0;

    /**
     * Cached GPS fix lifetime is the weather update interval minus the two-minute location
     * timeout, so a cached fix expires before the next scheduled update starts its own location
     * request. If that interval were two minutes or less, this would be zero or negative.
     */
    public static final long TIME_TO_CACHE_GPS_LOCATION = WSIAppConstants.WEATHER_DATA_SERVICE_UPDATE_INTERVAL - LOCATION_UPDATE_TIMEOUT;

    /**
     * No unit is given here; check the code that reads it before comparing it with the metre or
     * kilometre values.
     */
    public static final long GPS_LOCATION_DISPLACEMENT = 100L;
    /**
     * Extras for push headlines: the data source and the headline id.
     */
    public static final String HEADLINE_DATASOURCE = "wsi.intent.action.framework.app.extra.PUSH_HEADLINE_DATASOURCE";
	public static final String HEADLINE_ID_KEY = "wsi.intent.action.framework.app.extra.PUSH_HEADLINE_ID";

	// Specifies whether the weather details was initiated from the widget
	public static final String APPLICATION_LAUNCH_FROM_WIDGET_EXTRA = "application_launch_from_widget";

	/**
	 * Start, stop, done and update actions for HS data; the RSS and MRSS groups below follow the
	 * same four-part pattern.
	 */
	public static final String WSI_APP_ACTION_START_HS_DATA_UPDATES =
			"wsi.intent.action.framework.app.START_HS_DATA_UPDATES";
	public static final String WSI_APP_ACTION_STOP_HS_DATA_UPDATES =
			"wsi.intent.action.framework.app.STOP_HS_DATA_UPDATES";
	public static final String WSI_APP_ACTION_HS_DATA_UPDATED =
			"wsi.intent.action.framework.app.HS_DATA_UPDATED";
	public static final String WSI_APP_ACTION_UPDATE_HS_DATA =
			"wsi.intent.action.framework.app.UPDATE_HS_DATA";

	public static final String WSI_APP_ACTION_START_RSS_DATA_UPDATES =
			"wsi.intent.action.framework.app.START_RSS_DATA_UPDATES";
	public static final String WSI_APP_ACTION_STOP_RSS_DATA_UPDATES =
			"wsi.intent.action.framework.app.STOP_RSS_DATA_UPDATES";
	public static final String WSI_APP_ACTION_RSS_DATA_UPDATED =
			"wsi.intent.action.framework.app.RSS_DATA_UPDATED";
	public static final String WSI_APP_ACTION_UPDATE_RSS_DATA =
			"wsi.intent.action.framework.app.UPDATE_RSS_DATA";


	public static final String WSI_APP_ACTION_START_MRSS_DATA_UPDATES =
			"wsi.intent.action.framework.app.START_MRSS_DATA_UPDATES";
	public static final String WSI_APP_ACTION_STOP_MRSS_DATA_UPDATES =
			"wsi.intent.action.framework.app.STOP_MRSS_DATA_UPDATES";
	public static final String WSI_APP_ACTION_MRSS_DATA_UPDATED =
			"wsi.intent.action.framework.app.MRSS_DATA_UPDATED";
	public static final String WSI_APP_ACTION_UPDATE_MRSS_DATA =
			"wsi.intent.action.framework.app.UPDATE_MRSS_DATA";

	/**
	 * Extra holding weather info.
	 */
	public static final String EXTRA_WEATHER_INFO = "wsi.intent.action.framework.app.extra.WEATHER_INFO";

	/**
	 * The key text says ALERT_LOCATION, which is not the same string as WSI_APP_EXTRA_LOCATION, so
	 * the two keys cannot be swapped.
	 */
	public static final String EXTRA_LOCATION = "wsi.intent.action.framework.app.extra.ALERT_LOCATION";

	/**
	 * Extra whose int value is one of the EXTRA_REASON_ codes.
	 */
	public static final String EXTRA_REASON = "wsi.intent.action.framework.app.extra.REASON";


	/**
	 * Reason codes sent with EXTRA_REASON. Values 9 to 12 must stay distinct from one another and
	 * from any other reason codes read from the same extra.
	 */
	public static final int EXTRA_REASON_SB_OR_WIDGET_DISABLED = 9;

	public static final int EXTRA_REASON_DISCONNECTED = 10;

	/**
	 * Sent when the user starts or stops the application.
	 */
	public static final String WSI_APP_ACTION_ON_USER_STARTS_APPLICATION =
			"wsi.intent.action.framework.app.USER_STARTS_APPLICATION";

	public static final String WSI_APP_ACTION_ON_USER_STOPS_APPLICATION =
			"wsi.intent.action.framework.app.USER_STOPS_APPLICATION";

	/**
	 * Acknowledgement sent when a notification is dismissed, as opposed to the BY_TAP actions
	 * above.
	 */
	public static final String WSI_APP_ACTION_ACKNOWLEDGE_HEADLINE_NOTIFICATION_BY_DISMISS =
			"wsi.intent.action.framework.app.ACKNOWLEDGE_HEADLINE_NOTIFICATION_BY_DISMISS";

	public static final String WSI_APP_ACTION_ACKNOWLEDGE_ADHOC_EVENT_BY_DISMISS =
			"wsi.intent.action.framework.app.ACKNOWLEDGE_ADHOC_EVENT_BY_DISMISS";

	// Thirty days, in seconds
	public static final int FOLLOW_ME_TIMEOUT = 30 * 24 * 60 * 60;

	/**
	 * A tolerance of 1000 meters. This is used to determine if the received
	 * location during location determination was achieved sufficiently close to
	 * the (physically) correct location.
	 */
	private static final float MARGINAL_GEO_LOCATION_ACCURACY = 1000f;

	/**
	 * Continues the EXTRA_REASON numbering after EXTRA_REASON_DISCONNECTED.
	 */
	public static final int EXTRA_REASON_STATION_NOT_CONFIGURED = 11;

	public static final int EXTRA_REASON_UNKNOWN = 12;
}
