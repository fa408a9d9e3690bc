/*
 * Static factory that cannot be instantiated. Each call returns a new builder bound to the given
 * activity, navigator and dialog id.
 */
package com.belronor.android.framework.app.ui.dialogs;

import android.support.v4.app.FragmentActivity;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Creates the dialog builders the screens register with the navigator.
 */
public final class DialogBuildersFactory {

    /**
     * The private constructor prevents instances, so only the static method is usable.
     */
    private DialogBuildersFactory() {
    }

    public static AlertDialogFragmentBuilder createAlertDialogFragmentBuilder(FragmentActivity activity,
                                                                              Navigator navigator, int dialogId) {
        return new AlertDialogFragmentBuilder(activity, navigator, dialogId);
    }
}
