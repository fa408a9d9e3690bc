/*
 * Tests the locations screen on a real activity built by Robolectric. Each test opens the screen
 * from the activity's menu, finds RecyclerView rows by their alias text, and checks both what the
 * list shows and what WSIAppLocationsSettings holds. Storage is checked by reading a new settings
 * object, and the main looper is idled after each user action so posted updates land before
 * asserting. Robolectric shadows supply location permissions, the GPS provider and its location,
 * and permission answers go back through onRequestPermissionsResult. Reordering is driven by
 * synthetic MotionEvents dispatched straight to the list.
 */
package com.belronor.android.weather.ui.fragment.locationfragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.notification.PushNotificationType;
import com.belronor.android.framework.app.settings.location.WSIAppLocationsSettings;
import com.belronor.android.framework.app.settings.location.WSILocation;
import com.belronor.android.framework.app.settings.notification.WSIAppPushAlertsSettings;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.WSIMasterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The locations screen as a user reaches it: the host's "Locations" menu item, then the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ManageLocationsFragmentTest {

    /**
     * Rebuilt by openLocationsScreen before each test.
     */
    private WSIMasterActivity mActivity;
    /**
     * The live settings object the screen works with, compared against storedLocations() to cover
     * both memory and storage.
     */
    private WSIAppLocationsSettings mSettings;
    /**
     * row() and aliasesOnScreen() read only this view's children, so it must be read again with
     * currentList() whenever the screen's view is rebuilt.
     */
    private RecyclerView mList;

    @Before
    public void openLocationsScreen() {
        mActivity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        // The menu item id passed is the LOCATIONS ordinal, so this click reaches the locations
        // screen the way the host's menu does.
        shadowOf(mActivity).clickMenuItem(DestinationEndPoint.LOCATIONS.ordinal());
        // Runs the fragment transaction so the list exists before currentList() looks it up.
        idle();
        mSettings = WSIApp.from(mActivity).getSettingsManager().getSettings(WSIAppLocationsSettings.class);
        mList = currentList();
    }

    @Test
    public void listsTheFollowMeRowAndTheDefaultLocations() {
        // Row 0 is the follow-me row under its own alias; the four stored locations follow in
        // stored order.
        assertEquals(Arrays.asList("Current Location", "New York", "London", "Tokyo", "Sydney"), aliasesOnScreen());
        // an unsaved recent location offers Save instead of the reorder handle
        assertEquals(View.VISIBLE, row("Sydney").findViewById(R.id.location_save_location_btn).getVisibility());
        assertEquals(View.GONE, row("Sydney").findViewById(R.id.btn_reorder_handle).getVisibility());
        // A saved location such as London has no Save button.
        assertEquals(View.GONE, row("London").findViewById(R.id.location_save_location_btn).getVisibility());
    }

    @Test
    public void deleteButtonRemovesTheLocationFromScreenAndSettings() {
        row("London").findViewById(R.id.location_screen_delete_location_btn).performClick();
        // Idling lets the list apply the removal before its children are read.
        idle();

        assertEquals(Arrays.asList("Current Location", "New York", "Tokyo", "Sydney"), aliasesOnScreen());
        assertEquals(Arrays.asList("New York", "Tokyo", "Sydney"), names(mSettings.getStationaryLocations()));
        // A settings object read anew from storage shows the deletion was written, not only held
        // in memory.
        assertEquals(Arrays.asList("New York", "Tokyo", "Sydney"), names(storedLocations()));
    }

    @Test
    public void refusedDeleteKeepsTheRowAndShowsDialog10044() {
        // Deletes the first three of the four stored locations (New York, London, Tokyo) directly
        // in settings, leaving Sydney alone.
        for (WSILocation location : mSettings.getStationaryLocations().subList(0, 3)) {
            mSettings.deleteStationaryLocation(location);
        }
        shadowOf(mActivity).clickMenuItem(DestinationEndPoint.LOCATIONS.ordinal());
        idle();
        // The screen was opened again, so its list view is rebuilt from the trimmed settings and
        // must be looked up again.
        mList = currentList();

        // Sydney is now the only stored location, and deleting it is refused.
        row("Sydney").findViewById(R.id.location_screen_delete_location_btn).performClick();
        idle();

        assertEquals(Arrays.asList("Current Location", "Sydney"), aliasesOnScreen());
        assertEquals(Arrays.asList("Sydney"), names(storedLocations()));
        // Dialog fragments are found by the tag dialog_ followed by the dialog id.
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog_10044");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void draggingByTheHandleMovesTheLocationAndStoresTheOrder() {
        // frames wait for the clock, so the drag helper's edge scrolling runs once a frame as on a device
        ShadowChoreographer.setPaused(true);
        // The row height is read before dragging. Moving down one and a half rows carries London's
        // handle past Tokyo's centre, so London lands in Tokyo's slot and Tokyo moves up.
        int rowHeight = row("London").getHeight();
        drag(row("London").findViewById(R.id.btn_reorder_handle), rowHeight * 3 / 2);

        assertEquals(Arrays.asList("Current Location", "New York", "Tokyo", "London", "Sydney"), aliasesOnScreen());
        // The new order is stored too, with London now third of the four.
        assertEquals(Arrays.asList("New York", "Tokyo", "London", "Sydney"), names(storedLocations()));

        // the follow-me row takes no drop, and a row held outside its handle does not move
        drag(row("New York").findViewById(R.id.btn_reorder_handle), -rowHeight * 3 / 2);
        drag(row("Tokyo").findViewById(R.id.location_item_alias), rowHeight * 3 / 2);
        // After both refused drags, screen and storage are exactly as they were after the first
        // drag.
        assertEquals(Arrays.asList("Current Location", "New York", "Tokyo", "London", "Sydney"), aliasesOnScreen());
        assertEquals(Arrays.asList("New York", "Tokyo", "London", "Sydney"), names(storedLocations()));
    }

    @Test
    public void savingARecentLocationMarksItSaved() {
        // Sydney is the recent location that offers Save.
        Button save = row("Sydney").findViewById(R.id.location_save_location_btn);
        save.performClick();
        idle();

        assertEquals(mActivity.getString(R.string.locations_list_saved_location),
                ((Button) row("Sydney").findViewById(R.id.location_save_location_btn)).getText().toString());
        // Sydney is the fourth stored location, index 3.
        WSILocation sydney = storedLocations().get(3);
        assertFalse(sydney.isRecentLocation());
        assertEquals(102, sydney.getRecentLocationState());
    }

    @Test
    public void alertToggleAddsAndRemovesAnAlertLocationUnlessAllAlertTypesAreOff() {
        // London is index 1 of the stored New York, London, Tokyo, Sydney.
        WSILocation london = mSettings.getStationaryLocations().get(1);
        CompoundButton alert = row("London").findViewById(R.id.alert_switcher);
        // Each click changes London's alert membership at once, without idling.
        alert.performClick();
        assertTrue(mSettings.isInAlertLocations(london));
        alert.performClick();
        assertFalse(mSettings.isInAlertLocations(london));

        // With every push alert type off, the next click is refused.
        switchOffAllAlertTypes();
        // Clearing the log first means navigatorWasAskedFor sees only messages logged by this
        // click.
        ShadowLog.clear();
        alert.performClick();
        idle();

        assertFalse(alert.isChecked());
        assertFalse(mSettings.isInAlertLocations(london));
        // The request for the SETTINGS_OTHER screen is detected through the log, by destination
        // name.
        assertTrue(navigatorWasAskedFor(DestinationEndPoint.SETTINGS_OTHER));
    }

    @Test
    public void followMeAlertCheckboxShowsWhatIsStored() {
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // After the grant, notifyDataSetChanged plus idle rebinds every row before the follow-me
        // row's switch is used.
        mList.getAdapter().notifyDataSetChanged();
        idle();
        CompoundButton alert = row("Current Location").findViewById(R.id.alert_switcher);
        alert.performClick();
        assertTrue(alert.isChecked());
        assertTrue(mSettings.isGPSLocationSetAsAlert());
        alert.performClick();
        assertFalse(alert.isChecked());
        assertFalse(mSettings.isGPSLocationSetAsAlert());

        // With every alert type off, the click leaves both the checkbox and the stored GPS alert
        // unset.
        switchOffAllAlertTypes();
        alert.performClick();

        assertFalse(alert.isChecked());
        assertFalse(mSettings.isGPSLocationSetAsAlert());
    }

    @Test
    public void followMeAsksForPermissionAndOnceGrantedWithGpsOnMakesTheGpsLocationCurrent() throws Exception {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is on and holds a location at 48.8566, 2.3522, stamped with the current
        // time, before follow-me is switched on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        row("Current Location").findViewById(R.id.switch_follow_me).performClick();
        idle();
        // Switching follow-me on without permission makes the activity ask for it. Robolectric
        // records that request with its code, and nothing is made current yet.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(mSettings.isGPSLocationSetAsCurrent());

        // Grants in the shadow application first so permission checks pass, then hands the
        // activity the answer, reusing the recorded request code.
        shadowOf(mActivity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The setting changes after a delay, so the test polls instead of idling once.
        waitUntil(mSettings::isGPSLocationSetAsCurrent);
        idle();

        assertTrue(mSettings.isGPSLocationSetAsCurrent());
        // The current location is the simulated GPS position, to within 1e-9 degrees.
        assertEquals(48.8566, mSettings.getCurrentLocation().getGeoPoint().latitude, 1e-9);
        assertEquals(2.3522, mSettings.getCurrentLocation().getGeoPoint().longitude, 1e-9);
        TextView gpsText = row("Current Location").findViewById(R.id.location_item_original);
        assertEquals(View.VISIBLE, gpsText.getVisibility());
        assertEquals(mSettings.getGPSLocation().getShortDescription(), gpsText.getText().toString());
        // Once GPS is current, the row shows the GPS location's short description and hides the
        // follow-me switch.
        assertEquals(View.GONE, row("Current Location").findViewById(R.id.switch_follow_me).getVisibility());
    }

    @Test
    public void refusedPermissionShowsDialog10047AndLeavesFollowMeOff() throws Exception {
        CompoundButton followMe = row("Current Location").findViewById(R.id.switch_follow_me);
        followMe.performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission is denied.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Polls until dialog_10047 has been added, then checks that follow-me stayed off in
        // settings and on the row.
        waitUntil(() -> mActivity.getSupportFragmentManager().findFragmentByTag("dialog_10047") != null);

        assertFalse(mSettings.isGPSLocationSetAsCurrent());
        assertFalse(((CompoundButton) row("Current Location").findViewById(R.id.switch_follow_me)).isChecked());
    }

    @Test
    public void listBackFromTheBackStackStillShowsANewGpsLocation() {
        // the locations screen, under the alert map the menu opened on top of it, gets its view back
        shadowOf(mActivity).clickMenuItem(DestinationEndPoint.ALERT_MAP.ordinal());
        idle();
        // Back pops the alert map, and the locations fragment gets a new view and list, which
        // mList must point at.
        mActivity.onBackPressed();
        idle();
        mList = currentList();
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // The GPS location becomes current only after the view came back, so the new view must
        // pick up the change.
        mSettings.setGPSLocationAsCurrent();
        idle();

        TextView gpsText = row("Current Location").findViewById(R.id.location_item_original);
        assertEquals(View.VISIBLE, gpsText.getVisibility());
        assertEquals(mSettings.getGPSLocation().getShortDescription(), gpsText.getText().toString());
    }

    /**
     * Writes false under the enabled key of each PushNotificationType, so no alert type is on.
     * commit writes synchronously, so the next click sees it.
     */
    private void switchOffAllAlertTypes() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
        for (PushNotificationType type : PushNotificationType.values()) {
            editor.putBoolean(WSIAppPushAlertsSettings.KEY_PUSH_ALERTS_ENABLED_PREFIX + type.name(), false);
        }
        editor.commit();
    }

    /** Lets the main looper run until the condition holds; the permission answer comes through a 10 ms delay. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 20 ms sleep plus a looper pass, about two seconds of wall time.
        // The final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView currentList() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.application_root_view_content)
                .getView().findViewById(R.id.locations_list);
    }

    /** The stored locations as a new start of the app reads them. */
    private List<WSILocation> storedLocations() {
        // A new settings instance reads from storage rather than from the in-memory state of
        // mSettings.
        return new WSIAppLocationsSettings(mActivity).getStationaryLocations();
    }

    private List<String> aliasesOnScreen() {
        List<String> aliases = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out as children, in child order.
        for (int i = 0; i < mList.getChildCount(); i++) {
            aliases.add(((TextView) mList.getChildAt(i).findViewById(R.id.location_item_alias)).getText().toString());
        }
        return aliases;
    }

    /**
     * Finds a laid-out row by its alias text; if no row matches, the test fails with the aliases
     * actually shown.
     */
    private View row(String alias) {
        for (int i = 0; i < mList.getChildCount(); i++) {
            View row = mList.getChildAt(i);
            if (alias.equals(((TextView) row.findViewById(R.id.location_item_alias)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + alias + " in " + aliasesOnScreen());
    }

    private static List<String> names(List<WSILocation> locations) {
        List<String> names = new ArrayList<>();
        for (WSILocation location : locations) {
            names.add(location.getShortDescription());
        }
        return names;
    }

    /**
     * Returns the view's centre in the coordinates of mList, where the touch events go: subtract
     * the two window positions, then add half the view's size. A 40x40 handle at window (300, 500)
     * in a list at (0, 100) gives (320, 420).
     */
    private float[] centerInList(View view) {
        int[] viewLocation = new int[2];
        int[] listLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        mList.getLocationInWindow(listLocation);
        return new float[]{viewLocation[0] - listLocation[0] + view.getWidth() / 2f,
                viewLocation[1] - listLocation[1] + view.getHeight() / 2f};
    }

    /** Holds the view until a long press, then moves the finger by dy in steps and lifts it. */
    private void drag(View view, int dy) {
        float[] center = centerInList(view);
        // All events of one gesture share the down time.
        long downTime = SystemClock.uptimeMillis();
        touch(downTime, MotionEvent.ACTION_DOWN, center[0], center[1]);
        // Idling the looper 600 ms advances Robolectric's clock, so the hold lasts long enough
        // without real waiting.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 10; step++) {
            // Ten moves of a tenth of dy, 20 ms apart: for dy 150 the finger goes 15, 30, and so
            // on up to 150 px below the start.
            touch(downTime, MotionEvent.ACTION_MOVE, center[0], center[1] + dy * step / 10f);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        touch(downTime, MotionEvent.ACTION_UP, center[0], center[1] + dy);
        // After the lift, sixty 16 ms frames, about a second of looper time, let the drop settle
        // before anything is read.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    private void touch(long downTime, int action, float x, float y) {
        // Metastate is 0; the event is recycled once the list has handled it.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mList.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Scans every log message for the destination name, so any message naming it counts; callers
     * clear the log first.
     */
    private static boolean navigatorWasAskedFor(DestinationEndPoint destination) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(destination.name())) {
                return true;
            }
        }
        return false;
    }
}
