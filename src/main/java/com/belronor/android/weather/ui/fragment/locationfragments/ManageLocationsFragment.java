/*
 * Shows the saved-locations screen, where the user edits places, turns on follow-me and sets alert
 * flags per location. initializeContent builds a list with a null first entry for the GPS row,
 * followed by the stationary locations, and hands it to ManageLocationsAdapter. The adapter then
 * calls back into this fragment to delete, open, toggle alerts or start follow-me, and each
 * callback writes to the location or push-alert settings or navigates elsewhere. Both settings
 * objects are fetched in onAttach, so they exist before initializeContent reads them. The GPS
 * listener and the follow-me subscription are released in onDetach.
 */
package com.belronor.android.weather.ui.fragment.locationfragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belronor.android.framework.app.analytics.AnalyticEvent;
import com.belronor.android.framework.app.notification.PushNotificationType;
import com.belronor.android.framework.app.settings.location.GPSLocationStateListener;
import com.belronor.android.framework.app.settings.location.LocationUtils;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.notification.WSIAppNotificationSettings;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.app.ui.dialogs.AlertDialogFragmentBuilder;
import com.belronor.android.framework.app.ui.dialogs.DialogBuildersFactory;
import com.belronor.android.framework.app.ui.dialogs.DialogFragmentBuilder;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.framework.utils.RxPermissionUtils;
import com.belronor.android.framework.utils.Ui;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WSIMasterActivityDialogProvider;
import com.belronor.android.weather.ui.adapter.locationsearch.LocationItemDecoration;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves three roles: the adapter's controller for delete and alert queries, its click listener
 * for rows, and a GPS state listener that redraws the list when a fix succeeds or fails.
 */
public class ManageLocationsFragment extends WSIAppFragment implements ManageLocationsAdapter.ManageLocationController, ILocationClickListener, GPSLocationStateListener {

    private ManageLocationsAdapter manageLocationsAdapter;

    private WSIAppLocationsSettings mLocationsSettings;

    private WSIAppPushAlertsSettings mPushAlertsSettings;

    /**
     * Holds the subscription from the latest onFollowMeClick so that onDetach can dispose a
     * permission request still in flight.
     */
    private Disposable mFollowMeDisposable;

    @Override
    protected DestinationEndPoint getScreenId() {
        return DestinationEndPoint.LOCATIONS;
    }

    @Override
    public boolean hasInternalBackStack() {
        return false;
    }

    @Override
    public boolean popInternalBackStack(Bundle args) {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here rather than in initializeContent because the adapter, the delete handler
        // and the GPS registration below all need it first.
        mLocationsSettings = mWsiApp.getSettingsManager().getSettings(WSIAppLocationsSettings.class);

        // The listener lives from attach to detach, so callbacks can arrive before the views and
        // adapter exist; the GPS callbacks below check the adapter for null.
        mLocationsSettings.registerGPSLocationStateListener(this, false);
        // Used while building the content, for the divider padding and by the adapter, so it must
        // be set before initializeContent runs.
        mPushAlertsSettings = mWsiApp.getSettingsManager().getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the registration in onAttach, so callbacks stop once the fragment leaves its
        // activity.
        mLocationsSettings.unregisterGPSLocationStateListener(this);
        if (mFollowMeDisposable != null) {
            mFollowMeDisposable.dispose();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.manage_locations_fragment;
    }

    @Override
    protected void initializeContent(final LayoutInflater inflater, final View content) {
        super.initializeContent(inflater, content);
        // Returning true consumes every touch that reaches the root content view, so it does not
        // fall through to views lying underneath.
        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView headerTittle = Ui.viewById(content, R.id.configuration_screen_header_title);
        headerTittle.setText(getResources().getString(R.string.locations_edit_title));

        initAlertOffText(content);

        Button addButton = Ui.viewById(content, R.id.btn_add_location);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.LOCATION_SEARCH, null,
                        Navigator.NavigationAction.OPEN_VIA_PAGE);
            }
        };

        // The button, its container and the image share one listener, so a tap anywhere on the add
        // row opens location search.
        addButton.setOnClickListener(listener);
        Ui.viewById(content, R.id.btn_add_location_conteiner).setOnClickListener(listener);
        Ui.viewById(content, R.id.image_add_location).setOnClickListener(listener);

        View doneButton = Ui.viewById(content, R.id.configuration_screen_header_done_btn);
        doneButton.setVisibility(View.VISIBLE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // INVISIBLE rather than GONE keeps the close button's space in the header layout.
        Ui.viewById(content, R.id.configuration_screen_header_close_button).setVisibility(View.INVISIBLE);

        RecyclerView locationsRecyclerView = Ui.viewById(content, R.id.locations_list);
        locationsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        locationsRecyclerView.addItemDecoration(
                new LocationItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.search_item_decoration),
                        //decoration divider left padding is dependent on whether weather notification/alerts are supported
                        mPushAlertsSettings.isAnyPushAlertsTypeSupported() ? getResources().getDimensionPixelSize(R.dimen.location_screen_divider_padding_left) : 0.0F));

        // The list passed here starts with a null placeholder, so adapter position 0 is the GPS
        // row and stationary locations start at 1.
        manageLocationsAdapter = new ManageLocationsAdapter(mLocationsSettings, mPushAlertsSettings, getLocationsList(), this);
        manageLocationsAdapter.setLocationClickListener(this);

        locationsRecyclerView.setAdapter(manageLocationsAdapter);
    }

    @Override
    protected void initDialogBuilders() {
        WSIMasterActivityDialogProvider.getInstance(mWsiApp,
                mComponentsProvider, getActivity()).initDialogFragmentBuilders(getScreenId());
        // The id 10044 must match the one passed to the builder factory and to showErrorDialog in
        // onDeleteLocation, or the delete-failure dialog will not be found.
        mComponentsProvider.getNavigator().addDialogBuilder(createLocationCannotBeDeletedDialogBuilder(),
                10044, getScreenId());
    }

    @Override
    public boolean onDeleteLocation(WSILocation location) {
        // When the settings refuse the deletion, the explanation dialog is shown and false goes
        // back to the adapter.
        if (!mLocationsSettings.deleteStationaryLocation(location)) {
            showErrorDialog(10044);
            return false;
        }
        return true;
    }

    @Override
    public boolean isAlertsOn() {
        // Reads the push settings fresh on each call instead of using the cached field. Returns
        // true as soon as any one of the five alert types is enabled.
        final WSIAppPushAlertsSettings pushSettings = mWsiApp.getSettingsManager()
                .getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();
        return pushSettings.isPushAlertsTypeEnabled(PushNotificationType.GCM_SPATIAL)
                || pushSettings.isPushAlertsTypeEnabled(PushNotificationType.WATCH_WARNINGS)
                || pushSettings.isPushAlertsTypeEnabled(PushNotificationType.LIGHTNING)
                || pushSettings.isPushAlertsTypeEnabled(PushNotificationType.PRECIPITATION)
                || pushSettings.isPushAlertsTypeEnabled(PushNotificationType.ADHOC);
    }

    @Override
    public void onOpenLocationMap(WSILocation location) {
        Bundle args = new Bundle();
        // Opens the nickname screen for an existing location, without the nickname-editor flag
        // that onLocationClick sets.
        args.putParcelable("location_key", location);
        args.putBoolean("new_location_key", false);
        args.putBoolean("location_set_as_home_key", false);
        args.putBoolean("param_add_recent_locations", false);

        mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.LOCATION_NICKNAME, args,
                Navigator.NavigationAction.OPEN_VIA_PAGE);
    }

    @Override
    public void onLocationClick(int position, WSILocation location) {
        Bundle args = new Bundle();
        args.putParcelable("location_key", location);
        args.putBoolean("location_set_as_current_key", false);
        args.putBoolean("new_location_key", false);
        // Unlike onOpenLocationMap, this also asks the nickname screen to show its editor and sets
        // the current-location flag to false.
        args.putBoolean("param_show_nickname_editor", true);
        args.putBoolean("param_add_recent_locations", false);
        mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.LOCATION_NICKNAME, args,
                Navigator.NavigationAction.OPEN_VIA_PAGE);
    }

    @Override
    public void onFollowMeClick() {
        // Requests location permission, waits 10 ms, then switches to the main thread, since
        // accept shows dialogs and refreshes the adapter. Granted with GPS off shows the GPS-off
        // dialog. Granted with GPS on switches to the GPS location only if it is not already
        // current. Denied shows the permission-refused dialog. Both failure paths redraw the list.
        mFollowMeDisposable = getRxPermission().request(RxPermissionUtils.LOCATION_PERMISSIONS)
                .delay(10L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(@NonNull Boolean granted) throws Exception {
                        if (granted) {
                            if (!LocationUtils.isGpsEnabled(mWsiApp)) {
                                showErrorDialog(WSIMasterActivityDialogProvider.DIALOG_GPS_OFF);
                                manageLocationsAdapter.notifyDataSetChanged();
                            } else if (!mLocationsSettings.isGPSLocationSetAsCurrent()) {
                                setGPSLocationAsCurrent();
                            }
                        } else {
                            showErrorDialog(WSIMasterActivityDialogProvider.DIALOG_LOCATION_PERMISSION_REFUSED);
                            manageLocationsAdapter.notifyDataSetChanged();
                        }

                    }
                });
    }

    @Override
    public boolean onAlertLocationToggle(int position, WSILocation location, boolean on) {
        // With no alert type enabled, the toggle is not applied: the user is sent to settings and
        // false is returned to the adapter.
        if (!isAlertsOn()) {
            mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.SETTINGS_OTHER, null,
                    Navigator.NavigationAction.OPEN_VIA_PAGE);
            return false;
        } else {
            // Position 0 is the null GPS row from getLocationsList, so its alert flag goes to the
            // GPS-location setting rather than the alert-location list.
            if (position == 0) {
                mLocationsSettings.setGPSLocationAsAlert(on);
                return true;
            } else {
                if (on) {
                    // The settings' result is passed through, so a refused add reports false to
                    // the adapter.
                    return mLocationsSettings.addAlertLocation(location);
                } else {
                    // Removal always reports success, whatever the settings did.
                    mLocationsSettings.deleteAlertLocation(location);
                    return true;
                }
            }
        }
    }

    @Override
    public void onGPSLocationPreGet(boolean prevStateReal) {
        //ignore
    }

    @Override
    public void onGPSLocationFailedObtain(boolean prevStateReal) {
        // Either GPS outcome redraws every row, so the GPS row shows the latest state.
        if (manageLocationsAdapter != null) {
            manageLocationsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGPSLocationObtained(boolean prevStateReal) {
        if (manageLocationsAdapter != null) {
            manageLocationsAdapter.notifyDataSetChanged();
        }
    }

    private void initAlertOffText(View rootView) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mComponentsProvider.getNavigator().navigateTo(DestinationEndPoint.SETTINGS_OTHER, null,
                        Navigator.NavigationAction.OPEN_VIA_PAGE);
            }
        };
        // The title and description views share the listener, so tapping either opens the settings
        // screen that holds the notification options.
        final TextView alertTitleView = Ui.viewById(rootView, R.id.alert_weather_notifications_off);
        final TextView alertDescView = Ui.viewById(rootView, R.id.alert_weather_notifications_off_desc);

        alertTitleView.setOnClickListener(listener);
        alertDescView.setOnClickListener(listener);

        doColorSpanForSubString(getResources().getString(R.string.weather_notifications_sub_string_to_highlight),
                alertDescView);

        // The banner shows only when at least one alert type is supported and none is enabled. For
        // example, with LIGHTNING supported but every type disabled, both views are VISIBLE. If
        // nothing is supported, both stay GONE whatever is enabled.
        if (isAlertsAvailable()) {
            alertTitleView.setVisibility(isAlertsOn() ? View.GONE : View.VISIBLE);
            alertDescView.setVisibility(isAlertsOn() ? View.GONE : View.VISIBLE);
        } else {
            alertTitleView.setVisibility(View.GONE);
            alertDescView.setVisibility(View.GONE);
        }
    }

    private void doColorSpanForSubString(String subString, TextView alertDescView) {
        String string = getResources().getString(R.string.weather_notifications_are_off_description);
        // lastIndexOf picks the last occurrence of the substring. If it is absent (-1), the view
        // keeps the text from its layout, unstyled.
        int startIndex = string.lastIndexOf(subString);
        if (startIndex == -1) {
            return;
        }
        Spannable textSpan = new SpannableString(string);
        // The span covers [startIndex, startIndex + length). For example, start 20 with a
        // 9-character substring colours indices 20 to 28. Flags of 0 apply no inclusive or
        // exclusive mode.
        textSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.blue_box_color)),
                startIndex, startIndex + subString.length(), 0);
        alertDescView.setText(textSpan);
    }


    private void setGPSLocationAsCurrent() {
        mLocationsSettings.setGPSLocationAsCurrent();
        // The follow-me analytics event fires only on this path, after the settings have switched
        // to the GPS location.
        mWsiApp.getAnalyticsProvider().onEvent(AnalyticEvent.FOLLOW_ME_ENABLED, null);
    }

    /**
     * Shows the dialog through the navigator by id, so the id must have a builder registered, as
     * initDialogBuilders does for 10044.
     */
    private void showErrorDialog(int dialogID) {
        mComponentsProvider.getNavigator().showDialog(dialogID);
    }

    private List<WSILocation> getLocationsList() {
        List<WSILocation> stationaryLocations = new ArrayList<>();
        // The null entry stands for the GPS row, matching the position-0 check in
        // onAlertLocationToggle. Each call builds a new list.
        stationaryLocations.add(0, null);
        stationaryLocations.addAll(mLocationsSettings.getStationaryLocations());
        return stationaryLocations;
    }

    private void finish() {
        // Used by the Done button. Popping the navigator's back stack closes this screen.
        mComponentsProvider.getNavigator().popBackStack(null);
    }

    private DialogFragmentBuilder createLocationCannotBeDeletedDialogBuilder() {
        // Built with id 10044, the same id registered in initDialogBuilders and shown after a
        // failed delete.
        final AlertDialogFragmentBuilder alertDialogBuilder = DialogBuildersFactory.createAlertDialogFragmentBuilder(getActivity(),
                mComponentsProvider.getNavigator(), 10044);

        String unableToDeleteMessage = getResources().getString(R.string.locations_unable_to_delete_message);

        alertDialogBuilder.setTitle(R.string.locations_unable_to_delete_title);
        alertDialogBuilder.setMessage(unableToDeleteMessage);
        alertDialogBuilder.setCancelable(true);
        // A null listener on OK means the button only closes the dialog. setCancelable also lets
        // back or an outside tap dismiss it.
        alertDialogBuilder.setPositiveButton(R.string.button_ok, null);
        return alertDialogBuilder;
    }

    private boolean isAlertsAvailable() {
        final WSIAppPushAlertsSettings pushSettings = mWsiApp.getSettingsManager()
                .getSettings(WSIAppNotificationSettings.class).getPushAlerstSettings();
        // Checks which types the app supports, not which are enabled as isAlertsOn does. Returns
        // true if any one of the same five types is supported.
        return pushSettings.isPushAlertsTypeSupported(PushNotificationType.GCM_SPATIAL)
                || pushSettings.isPushAlertsTypeSupported(PushNotificationType.WATCH_WARNINGS)
                || pushSettings.isPushAlertsTypeSupported(PushNotificationType.LIGHTNING)
                || pushSettings.isPushAlertsTypeSupported(PushNotificationType.PRECIPITATION)
                || pushSettings.isPushAlertsTypeSupported(PushNotificationType.ADHOC);
    }
}
