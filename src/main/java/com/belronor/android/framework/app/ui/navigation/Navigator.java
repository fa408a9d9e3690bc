package com.belronor.android.framework.app.ui.navigation;

import android.os.Bundle;

import com.belronor.android.framework.app.ui.dialogs.DialogFragmentBuilder;
import com.belronor.android.framework.utils.DestinationEndPoint;

/**
 * Moves between the app's screens and shows their dialogs; implemented by the host activity.
 */
public interface Navigator {

    /**
     * How a navigation was started.
     */
    enum NavigationAction {
        /**
         * Passed to navigateTo with each destination: opened from a page, or chosen by clicking on
         * the map.
         */
        OPEN_VIA_PAGE,
        CLICK_VIA_MAP
    }

    /**
     * Opens the destination's screen with the given arguments (may be null) on top of the back stack.
     */
    void navigateTo(DestinationEndPoint destination, Bundle args, NavigationAction action);

    /**
     * Goes back one step: inside the current screen when it has an internal back stack (it gets the
     * arguments, which may be null), else to the previous screen. False when there was nothing to go back to.
     */
    boolean popBackStack(Bundle args);

    /**
     * Registers the builder of the dialog with the given id for a screen.
     */
    void addDialogBuilder(DialogFragmentBuilder builder, int dialogId, DestinationEndPoint screen);

    /**
     * Shows the dialog registered under the id for the current screen.
     */
    void showDialog(int dialogId);
}
