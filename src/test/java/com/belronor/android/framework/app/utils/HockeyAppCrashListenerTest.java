/*
 * Builds the crash listener through its declared Context constructor on the Robolectric
 * application, then checks its crash description. setAccessible lets the test call that
 * constructor even if it is not public. The description must start with the install times, the
 * versions, a separator, the log file header and a separator, and must contain the installed, app
 * and HockeySDK lines.
 */
package com.belronor.android.framework.app.utils;

import android.content.Context;

import com.belronor.android.framework.app.WSIApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppCrashListenerTest {

    @Test
    public void descriptionHoldsInstallTimesVersionsAndTheLogHeader() throws Exception {
        WSIApp app = (WSIApp) RuntimeEnvironment.getApplication();
        Constructor<HockeyAppCrashListener> constructor =
                HockeyAppCrashListener.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);

        String description = constructor.newInstance(app).getDescription();

        // The separator comes from the JVM's line.separator property, so the expected prefix
        // matches on any host.
        String separator = System.getProperty("line.separator");
        assertTrue(description, description.startsWith(app.getPackageInstallTimes() + app.getAllVersions()
                + separator + "-------Log file-------" + separator));
        assertTrue(description, description.contains("Installed: "));
        assertTrue(description, description.contains("App: Weather 1.0 (1)"));
        assertTrue(description, description.contains("HockeySDK: 5.1.0"));
    }
}
