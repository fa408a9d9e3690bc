/*
 * Builds the host's common alert dialogs and registers them with the navigator for one screen.
 * Each getInstance call makes a new instance. initDialogFragmentBuilders creates one builder for
 * location services being off and one for a refused location permission, each with a title, a
 * message and a single OK button. It hands both to the navigator under their ids for the given
 * screen, which later shows one by passing that id to the navigator's showDialog.
 */
package com.belronor.android.weather.ui;

import android.support.v4.app.FragmentActivity;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.ComponentsProvider;
import com.belronor.android.framework.app.ui.dialogs.AlertDialogFragmentBuilder;
import com.belronor.android.framework.app.ui.dialogs.DialogBuildersFactory;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;

/**
 * Registers the host's common dialogs for a screen, so the screen can show them by id.
 */
public class WSIMasterActivityDialogProvider {

    /** Location services (GPS) are turned off. */
    public static final int DIALOG_GPS_OFF = 10036;
    /** The location permission was refused. */
    public static final int DIALOG_LOCATION_PERMISSION_REFUSED = 10047;

    private final WSIApp mWsiApp;
    private final Navigator mNavigator;
    private final FragmentActivity mActivity;

    private WSIMasterActivityDialogProvider(WSIApp wsiApp, ComponentsProvider componentsProvider,
                                            FragmentActivity activity) {
        mWsiApp = wsiApp;
        // The navigator is taken once from the components provider, so the dialogs register with
        // the host that supplies it.
        mNavigator = componentsProvider.getNavigator();
        mActivity = activity;
    }

    public static WSIMasterActivityDialogProvider getInstance(WSIApp wsiApp, ComponentsProvider componentsProvider,
                                                              FragmentActivity activity) {
        return new WSIMasterActivityDialogProvider(wsiApp, componentsProvider, activity);
    }

    /**
     * Registers the common dialogs for the screen.
     */
    public void initDialogFragmentBuilders(DestinationEndPoint screen) {
        mNavigator.addDialogBuilder(createAlert(DIALOG_GPS_OFF, R.string.dialog_gps_off_title,
                R.string.dialog_gps_off_message), DIALOG_GPS_OFF, screen);
        mNavigator.addDialogBuilder(createAlert(DIALOG_LOCATION_PERMISSION_REFUSED,
                R.string.dialog_location_permission_title, R.string.dialog_location_permission_message),
                DIALOG_LOCATION_PERMISSION_REFUSED, screen);
    }

    private AlertDialogFragmentBuilder createAlert(int dialogId, int title, int message) {
        AlertDialogFragmentBuilder builder =
                DialogBuildersFactory.createAlertDialogFragmentBuilder(mActivity, mNavigator, dialogId);
        builder.setTitle(title);
        // The message is resolved to text through the app, while the title and button are passed
        // as resource ids.
        builder.setMessage(mWsiApp.getString(message));
        // The dialog may be cancelled, and its OK button has no click listener of its own.
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.button_ok, null);
        return builder;
    }
}
