package com.belronor.android.framework.app.ui;

import com.belronor.android.framework.app.ui.navigation.Navigator;

/**
 * Hands the app's screens the services of their host; implemented by the host activity.
 */
public interface ComponentsProvider {

    /**
     * Screens get the navigator here from their host activity.
     */
    Navigator getNavigator();
}
