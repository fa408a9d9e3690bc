package com.belronor.android.weather.ui;

import com.belronor.android.framework.app.WSIApp;
import com.belronor.android.weather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WSIMasterActivityTest {

    @Test
    public void launcherStartsWithTheAppsApplicationAndRootLayout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WSIApp);
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.application_root_view_top_holder));
        assertNotNull(activity.findViewById(R.id.application_root_view_controlbar_top_holder));
        assertNotNull(activity.findViewById(R.id.layer_view_pager));
    }
}
