package com.belronor.android.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belronor.android.weather.ui.WSIMasterActivity;
import com.belronor.wxlib.map.settings.overlaydataprovider.WSIMapOverlayDataProviderSettings;
import com.garrotor.advert.server.AdServer;
import com.weather.pangea.server.TileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app with Robolectric as its host (README: the start command): launches the launcher activity as
 * Android would, lets the main looper run while the home screen loads, writes target/screen.png and prints the
 * texts on screen. The ad server and tile server stand-ins run on this machine; the map service's domain setting
 * points at the tile server.
 * Not part of the test suite; run it with {@code mvn -B test -Dtest=Start}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    /** How long the home screen is given to load its data from the stand-ins. */
    private static final int LOAD_SECONDS = 5;

    @Test
    public void start() throws Exception {
        // Must run before the activity is built, so that the home page banner asks the local ad
        // server.
        AdServer.start().pointSdkAt(RuntimeEnvironment.getApplication());
        // Only the scheme and authority are kept, because the setting holds a domain and not a
        // path.
        URI tiles = URI.create(TileServer.start().getRoot());
        // commit() rather than apply(), so the write has finished before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(
                WSIMapOverlayDataProviderSettings.KEY_TESSERA_DOMAIN, tiles.getScheme() + "://" + tiles.getAuthority())
                .commit();
        WSIMasterActivity activity = Robolectric.buildActivity(WSIMasterActivity.class).setup().get();
        // Fifty 100 ms steps for LOAD_SECONDS = 5. Each step runs due main-looper tasks and sleeps
        // real time, so responses from the servers on other threads can arrive.
        for (int i = 0; i < LOAD_SECONDS * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Native graphics mode is what gives draw
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the file lands in the target folder
        // there.
        File screen = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(screen)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screen.getAbsolutePath());
        System.out.println("On screen:");
        printTexts(root, "  ");
    }

    private static void printTexts(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent is not increased for children, so the output is a flat list in
                // depth-first order.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
