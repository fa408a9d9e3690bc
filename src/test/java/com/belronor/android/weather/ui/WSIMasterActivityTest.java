/*
 * Builds the main activity under Robolectric through its full lifecycle and checks three things:
 * which screen it lands on, moves through its Navigator and the back key, and showing a dialog by
 * id. Each test builds a fresh activity with setup(). Every check reads the fragment held in the
 * content container through currentScreen, which is what navigation replaces.
 */
package com.belronor.android.weather.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WSIMasterActivityTest {

    /**
     * Both names are compared with getClass().getName(), so they must be fully qualified class
     * names.
     */
    private static final String MAP_PAGE = "com.belronor.android.weather.ui.fragment.mapfragments.WSIMapPageFragment";
    private static final String LOCATIONS = "com.belronor.android.weather.ui.fragment.locationfragments.ManageLocationsFragment";

    /**
     * Home is the map page.
     */
    @Test
    public void startsWithTheHomeScreen() {
        // Checks first that Robolectric created the application as a WSIApp, which later code
        // reaches through WSIApp.from.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WSIApp);
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.application_root_view_controlbar_top_holder));

        Fragment home = currentScreen(activity);
        assertEquals(MAP_PAGE, home.getClass().getName());
        // The home fragment's tag is its destination name; showsARegisteredDialogById reads this
        // tag back through DestinationEndPoint.valueOf.
        assertEquals(DestinationEndPoint.HOME.name(), home.getTag());
        // Home is the root screen, so no back stack entry exists for it.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * LOCATIONS opens on top of home and the back key returns to home; a screen this app does not hold is
     * not opened; the back key on home leaves the app.
     */
    @Test
    public void navigatesToLocationsAndBackWithTheBackKey() {
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        Navigator navigator = activity.getNavigator();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment home = currentScreen(activity);

        navigator.navigateTo(DestinationEndPoint.LOCATION_SEARCH, null, Navigator.NavigationAction.OPEN_VIA_PAGE);
        // assertSame proves the very same home instance stayed in the container, with no entry
        // pushed.
        assertSame(home, currentScreen(activity));
        assertEquals(0, fragmentManager.getBackStackEntryCount());

        navigator.navigateTo(DestinationEndPoint.LOCATIONS, null, Navigator.NavigationAction.OPEN_VIA_PAGE);
        assertEquals(LOCATIONS, currentScreen(activity).getClass().getName());
        // Opening a page over home pushes exactly one back stack entry, which the first back press
        // pops.
        assertEquals(1, fragmentManager.getBackStackEntryCount());
        activity.onBackPressed();
        assertEquals(0, fragmentManager.getBackStackEntryCount());
        assertEquals(home.getClass(), currentScreen(activity).getClass());
        assertFalse(activity.isFinishing());

        // With the back stack empty, the back press falls through to finishing the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsARegisteredDialogById() {
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        Navigator navigator = activity.getNavigator();
        // The dialog provider must register its builders for the current destination before
        // showDialog can build dialog 10047; the destination comes from the current fragment's
        // tag.
        WSIMasterActivityDialogProvider.getInstance(WSIApp.from(activity), activity, activity)
                .initDialogFragmentBuilders(DestinationEndPoint.valueOf(currentScreen(activity).getTag()));

        navigator.showDialog(10047);
        // Runs pending main looper work so that a dialog shown through posted work is up before
        // ShadowDialog is asked.
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The message text tells which dialog 10047 is: the one carrying the location permission
        // message.
        assertEquals(activity.getString(R.string.dialog_location_permission_message), message.getText().toString());
    }

    /**
     * The fragment currently held in the content container.
     */
    private static Fragment currentScreen(WSIMasterActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.application_root_view_content);
    }
}
