/*
 * Hosts every screen as a fragment in one content container and acts as the app's Navigator,
 * through an inner object that delegates to private methods. Each opened screen is tagged with its
 * destination's enum name. That tag later selects the dialog builders registered for the screen,
 * and the page whose configuration decides whether a banner ad shows. Home opens without a back
 * stack entry, other screens are pushed onto the back stack, and every back stack change re-checks
 * the banner. Back first lets the current fragment pop its own inner stack.
 */
package com.belronor.android.weather.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.framework.app.advertising.AdViewController;
import com.belronor.android.framework.app.settings.ui.WSIAppUiSettings;
import com.belronor.android.framework.app.ui.ComponentsProvider;
import com.belronor.android.framework.app.ui.dialogs.DialogFragmentBuilder;
import com.belronor.android.framework.app.ui.fragment.WSIAppFragment;
import com.belronor.android.framework.app.ui.navigation.Navigator;
import com.belronor.android.framework.log.ALog;
import com.belronor.android.framework.utils.DestinationEndPoint;
import com.belronor.android.weather.R;
import com.belronor.android.weather.ui.fragment.locationfragments.ManageLocationsFragment;
import com.belronor.android.weather.ui.fragment.mapfragments.WSIMapAlertFragment;
import com.belronor.android.weather.ui.fragment.mapfragments.WSIMapPageFragment;

import java.util.EnumMap;
import java.util.Map;

/**
 * The launcher activity: hosts the app's screens inside its root layout and is their navigator.
 * Each destination opens its screen's fragment in the content container, tagged with the destination's
 * name, on top of the back stack; the home screen is the map page. The action bar offers home, the alert map
 * and the locations screen. While the current screen's page is configured with a banner ad, an
 * {@link AdViewController} shows it in the {@code ads_holder}.
 * (The navigator is a nested object, because {@code Activity.showDialog(int)} is final.)
 */
public class WSIMasterActivity extends AppCompatActivity implements ComponentsProvider {

    /**
     * Fragment class names, used both to instantiate screens and to tell whether the screen being
     * opened is already showing.
     */
    private static final String MAP_PAGE = WSIMapPageFragment.class.getName();
    private static final String ALERT_MAP = WSIMapAlertFragment.class.getName();
    private static final String LOCATIONS = ManageLocationsFragment.class.getName();

    /** The screens this app can offer in the action bar, in menu order. */
    private static final DestinationEndPoint[] MENU_DESTINATIONS = {
            DestinationEndPoint.HOME, DestinationEndPoint.ALERT_MAP, DestinationEndPoint.LOCATIONS};

    /**
     * Dialog builders per screen, keyed by dialog id; registering the same id twice for one screen
     * replaces the first builder.
     */
    private final Map<DestinationEndPoint, SparseArray<DialogFragmentBuilder>> mDialogBuilders =
            new EnumMap<>(DestinationEndPoint.class);

    /**
     * Exists only while the current screen's page has a banner ad; this activity forwards its
     * resume, pause, stop and destroy calls to it.
     */
    private AdViewController mAdViewController;

    private final Navigator mNavigator = new Navigator() {
        @Override
        public void navigateTo(DestinationEndPoint destination, Bundle args, NavigationAction action) {
            WSIMasterActivity.this.navigateTo(destination, args, action);
        }

        @Override
        public boolean popBackStack(Bundle args) {
            return WSIMasterActivity.this.popBackStack(args);
        }

        @Override
        public void addDialogBuilder(DialogFragmentBuilder builder, int dialogId, DestinationEndPoint screen) {
            WSIMasterActivity.this.addDialogBuilder(builder, dialogId, screen);
        }

        @Override
        public void showDialog(int dialogId) {
            showDialogBuilder(dialogId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_root_view);
        // Every push or pop re-evaluates the banner for the screen now on top.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateBannerAd);
        // On recreation the fragment manager restores the screens itself, so home is opened only
        // on a first start.
        if (savedInstanceState == null) {
            navigateTo(DestinationEndPoint.HOME, null, Navigator.NavigationAction.OPEN_VIA_PAGE);
        }
        // Called here as well, because opening home adds no back stack entry, which the listener
        // would not hear.
        updateBannerAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdViewController != null) {
            mAdViewController.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The controller is paused and stopped before the activity and resumed after it.
        if (mAdViewController != null) {
            mAdViewController.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mAdViewController != null) {
            mAdViewController.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mAdViewController != null) {
            mAdViewController.onDestroy();
            mAdViewController = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the banner ad while the current screen's page is configured with one ({@code page.<page id>.banner_ad}),
     * and ends it on a page without.
     */
    private void updateBannerAd() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.application_root_view_content);
        // The tag is turned back into the destination to get its page id, so a fragment without a
        // tag gets no banner; for example, the alert map screen is tagged ALERT_MAP and checked as
        // page alert_map.
        boolean bannerAd = current != null && current.getTag() != null && WSIApp.from(this).getSettingsManager()
                .getSettings(WSIAppUiSettings.class).getPagesConfiguration()
                .hasBannerAd(DestinationEndPoint.valueOf(current.getTag()).getStrID());
        // A controller is created only on the change from no banner to banner and destroyed on the
        // reverse, so moving between two banner pages keeps the same one.
        if (bannerAd && mAdViewController == null) {
            mAdViewController = new AdViewController(this, findViewById(R.id.ads_holder));
            mAdViewController.activate();
        } else if (!bannerAd && mAdViewController != null) {
            mAdViewController.onDestroy();
            mAdViewController = null;
        }
    }

    @Override
    public Navigator getNavigator() {
        return mNavigator;
    }

    private void navigateTo(DestinationEndPoint destination, Bundle args, Navigator.NavigationAction action) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        boolean home = destination == DestinationEndPoint.HOME;
        // With the container still empty, as on a first start, home is not popped to but created
        // below.
        if (home && fragmentManager.findFragmentById(R.id.application_root_view_content) != null) {
            // Home is the bottom of the back stack: going home pops everything above it.
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        // HOME and MAP share the map page class, so opening MAP over home takes the in-place
        // branch and keeps the HOME tag.
        String className = getScreenClassName(destination);
        if (className == null) {
            // Destinations without a class here, such as location search, nickname and other
            // settings, are only logged.
            ALog.i.tagMsg(this, "screen not held by this app: ", destination, " (", action, ")");
            return;
        }
        Fragment fragment = Fragment.instantiate(this, className, args);
        Fragment current = fragmentManager.findFragmentById(R.id.application_root_view_content);
        if (current != null && current.getClass().getName().equals(className)) {
            // The screen opens itself again with other arguments (the map page's full screen mode): it is
            // replaced in place, for the destination it was opened for, once the screen's own handling returns.
            fragmentManager.beginTransaction()
                    .replace(R.id.application_root_view_content, fragment, current.getTag())
                    .commit();
        } else if (home) {
            // Home replaces the content at once and without a back stack entry, so it stays at the
            // bottom and back from it leaves the activity.
            fragmentManager.beginTransaction()
                    .replace(R.id.application_root_view_content, fragment, destination.name())
                    .commitNow();
        } else {
            // Other screens are tagged and named after their destination and pushed onto the back
            // stack.
            fragmentManager.beginTransaction()
                    .replace(R.id.application_root_view_content, fragment, destination.name())
                    .addToBackStack(destination.name())
                    .commit();
            // Runs the commit now, so the new screen is the container's current fragment before
            // this method returns.
            fragmentManager.executePendingTransactions();
        }
    }

    private boolean popBackStack(Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.application_root_view_content);
        // A screen with its own inner stack handles back first; the activity's stack pops only
        // when the screen reports that nothing was popped.
        if (current instanceof WSIAppFragment && ((WSIAppFragment) current).hasInternalBackStack()
                && ((WSIAppFragment) current).popInternalBackStack(args)) {
            return true;
        }
        // With no entries, as on home, false lets onBackPressed fall through to the default
        // behaviour.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }
        return fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onBackPressed() {
        if (!popBackStack(null)) {
            super.onBackPressed();
        }
    }

    private void addDialogBuilder(DialogFragmentBuilder builder, int dialogId, DestinationEndPoint screen) {
        SparseArray<DialogFragmentBuilder> builders = mDialogBuilders.get(screen);
        if (builders == null) {
            builders = new SparseArray<>();
            mDialogBuilders.put(screen, builders);
        }
        builders.put(dialogId, builder);
    }

    private void showDialogBuilder(int dialogId) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.application_root_view_content);
        // Builders are looked up under the current screen's tag, so a dialog registered only for
        // another screen is not found.
        SparseArray<DialogFragmentBuilder> builders = current == null || current.getTag() == null ? null
                : mDialogBuilders.get(DestinationEndPoint.valueOf(current.getTag()));
        DialogFragmentBuilder builder = builders == null ? null : builders.get(dialogId);
        if (builder == null) {
            ALog.e.tagMsg(this, "no dialog ", dialogId, " registered for the current screen");
            return;
        }
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (DestinationEndPoint destination : MENU_DESTINATIONS) {
            // The item id is the destination's ordinal, which onOptionsItemSelected maps back
            // through values(); HOME is 0, ALERT_MAP 2 and LOCATIONS 3.
            menu.add(Menu.NONE, destination.ordinal(), Menu.NONE, getMenuTitle(destination));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DestinationEndPoint[] destinations = DestinationEndPoint.values();
        // Ids outside the enum's range go to the default handling.
        if (item.getItemId() >= 0 && item.getItemId() < destinations.length) {
            navigateTo(destinations[item.getItemId()], null, Navigator.NavigationAction.OPEN_VIA_PAGE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static int getMenuTitle(DestinationEndPoint destination) {
        switch (destination) {
            case ALERT_MAP:
                return R.string.menu_alert_map;
            case LOCATIONS:
                return R.string.menu_locations;
            default:
                // Any destination other than the two listed, HOME included, is titled as home.
                return R.string.menu_home;
        }
    }

    /**
     * The fragment class of the destination's screen, or null when this app does not hold the screen.
     */
    private static String getScreenClassName(DestinationEndPoint destination) {
        switch (destination) {
            case HOME:
            case MAP:
                return MAP_PAGE;
            case ALERT_MAP:
                return ALERT_MAP;
            case LOCATIONS:
                return LOCATIONS;
            default:
                return null;
        }
    }
}
