package com.belronor.android.framework.utils;

import android.view.View;

/**
 * View helpers.
 */
public final class Ui {

    private Ui() {
    }

    /**
     * The view with the given id inside the parent, as the type the caller expects; null when absent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T viewById(View parent, int id) {
        // Unchecked cast: a view of another type throws ClassCastException where the caller
        // assigns it.
        return (T) parent.findViewById(id);
    }
}
