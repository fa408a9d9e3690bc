/*
 * Robolectric tests that drive the ad SDK's startup and its JobRunner against a local AdServer,
 * then check the SDK's state preferences, its stored config and the JobScheduler's pending jobs.
 * setUp starts the server and points the SDK at the app. tearDown closes the server and clears the
 * SDK's static singleton by reflection, so the next test starts from nothing. runJobs runs a
 * JobRunner in process. waitFor polls a condition while draining the main looper, for up to 15
 * seconds; AdViewTest reuses it too.
 */
package com.garrotor.advert;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.belronor.android.framework.app.settings.AppConfigInfo;
import com.belronor.android.framework.app.utils.WSIVerveAds;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.server.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad SDK's start, config job (1000), state and scheduling, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkJobsTest {
    /**
     * One hour in milliseconds, so intervals and latencies read as hours: 6 * HOUR is 21,600,000
     * ms.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server must be running and the SDK pointed at it before a test body makes its first
        // request.
        server = AdServer.start().pointSdkAt(app);
    }

    @After
    public void tearDown() throws Exception {
        // The server is closed first, so nothing the SDK still has running can reach it while the
        // singleton is dropped.
        server.close();
        dropSdk(app);
    }

    /** The SDK is initialised once per process; Robolectric gives each test a new app, so a test that starts it drops it. */
    public static void dropSdk(Application app) throws Exception {
        // Reads the private static singleton; it stays null when the test never started the SDK,
        // and then only the static resets below run.
        VerveAdSDK sdk = (VerveAdSDK) staticField(VerveAdSDK.class, "instance").get(null);
        if (sdk != null) {
            // The private session tracker is taken out by reflection and sent onStop for this app
            // before the singleton is cleared.
            Field tracker = VerveAdSDK.class.getDeclaredField("sessionTracker");
            tracker.setAccessible(true);
            ((LifecycleComponent) tracker.get(sdk)).onStop(app);
        }
        staticField(VerveAdSDK.class, "instance").set(null, null);
        // Besides the instance, the start time, the log level and the DEBUG flag go back to their
        // resting values, because the start test changes all of them.
        staticField(VerveAdSDK.class, "initStartTime").setLong(null, 0);
        VerveLog.setLogLevel(Log.ERROR);
        AppConfigInfo.DEBUG = false;
    }

    @Test
    public void startFetchesConfigRecordsSessionAndSchedulesNextJob() throws Exception {
        // WSIVerveAds keeps its own static instance; clearing it lets create(app) build a fresh
        // one bound to this test's application.
        staticField(WSIVerveAds.class, "mInstance").set(null, null);
        WSIVerveAds.create(app);
        AppConfigInfo.DEBUG = true;

        assertTrue(WSIVerveAds.start());

        // The session time is written asynchronously after start returns, so the test polls until
        // it is positive.
        waitFor("session recorded", () -> state().getLong("session_time", 0) > 0);
        // the app's listener heard it: it asked for verbose logs, which a release SDK raises to INFO
        assertEquals(Log.INFO, VerveLog.getLogLevel());
        // Each recorded config request is a map of query parameters by name; lat is "0" because
        // this test grants no location permission.
        Map<String, String> request = server.getConfigRequests().get(0);
        assertEquals(app.getPackageName(), request.get("app"));
        assertEquals("0", request.get("lat"));
        assertTrue(VerveAdSDK.instance().isConfigured());
        assertEquals(6 * HOUR, VerveAdSDK.getSdkConfig(app).getJob2003Config().getInterval());
        // The default of -1 tells a missing key apart from a failure count that was reset to 0.
        assertEquals(0, state().getInt("failures", -1));
        // heading task (6 h) is due before the auto-update (12 h); location has no permission
        waitFor("next job scheduled", () -> pendingJobs().size() == 1);
        assertEquals(2003, pendingJobs().get(0).getId());
        assertEquals(6 * HOUR, pendingJobs().get(0).getMinLatencyMillis());
    }

    @Test
    public void failingConfigRequestCountsFailureAndRetriesAfterRetryInterval() throws Exception {
        // Closing the server before any request makes every config fetch in this test fail.
        server.close(); // the ad server does not answer

        runJobs(1000, false);

        assertEquals(2, state().getInt("failures", 0)); // the config job, then the due auto-update (2008)
        // After the failed fetch the SDK still holds the empty config, compared through its JSON
        // form.
        assertEquals(SdkConfig.empty().toJson(), VerveAdSDK.getSdkConfig(app).toJson());
        List<JobInfo> jobs = pendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(2008, jobs.get(0).getId());
        // The retry delay comes from the empty config's schedule settings, which is the config
        // left in place after the failure.
        assertEquals(SdkConfig.empty().getScheduleSettings().getRetryInterval(), jobs.get(0).getMinLatencyMillis());
    }

    @Test
    public void startRunsAllDueJobsRestartOnlyTheNamedOne() throws Exception {
        // The config is stored directly, with no fetch: job 2003 enabled at 6 h, plus general and
        // config17 entries. A GPS fix at 47.5, 19.0, stamped with the current time, is set up for
        // the location job.
        VerveAdSDK.storeSdkConfig(app, SdkConfig.parse("{\"jobs\":{\"2003\":{\"enabled\":true,\"interval\":"
                + 6 * HOUR + "}},\"general\":{\"ping\":true},\"config17\":1}"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(19.0);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // restart runs only job 2003. Its validity moves more than 5 h ahead, from its 6 h
        // interval, while the location time stays 0 and no config request is made.
        runJobs(2003, true);

        assertTrue(state().getLong("valid_2003", 0) > System.currentTimeMillis() + 5 * HOUR);
        assertEquals(0, state().getLong("loc_time", 0));
        assertTrue(server.getConfigRequests().isEmpty());

        // start runs every due job. The location job stores the fix's latitude, and the
        // auto-update makes exactly one config request.
        runJobs(2003, false);

        assertEquals("47.5", state().getString("loc_lat", null)); // location job (1001)
        assertEquals(1, server.getConfigRequests().size());      // auto-update (2008)
    }

    @Test
    public void nothingDueSchedulesNothing() throws Exception {
        // With auto-update disabled, job 2003 is the only job left, and after it runs nothing is
        // due.
        VerveAdSDK.storeSdkConfig(app, SdkConfig.parse("{\"schedule\":{\"autoUpdateEnabled\":false}}"));

        runJobs(2003, true);

        assertTrue(pendingJobs().isEmpty());

        // without the job service the scheduler runs jobs as timers in process: none may start either
        AppUtils.init(app);
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, VerveSupportJobService.class));
        runJobs(2003, true);
        // Draining the looper, waiting 500 ms, then finding it still idle shows that no in-process
        // timer was posted for a later job.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertTrue(pendingJobs().isEmpty());
    }

    /** Runs a {@link JobRunner} as the system's job service would, and waits for it to finish. */
    private void runJobs(int jobId, boolean restart) throws Exception {
        // A one-element array lets the completion lambda flag the result, since a lambda cannot
        // assign a local variable.
        final boolean[] finished = new boolean[1];
        JobRunner runner = new JobRunner(app, result -> finished[0] = true);
        if (restart) {
            // restart runs only the named job; start also runs the other jobs that are due, as the
            // tests above show.
            runner.restart(jobId);
        } else {
            runner.start(jobId);
        }
        waitFor("job " + jobId + " finished", () -> finished[0]);
    }

    private List<JobInfo> pendingJobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    private SharedPreferences state() {
        return app.getSharedPreferences("com.garrotor.advert.state", Context.MODE_PRIVATE);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s. fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting: " + what);
            }
            // Each pass drains work posted to the main looper and then sleeps 10 ms, so background
            // threads can progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * setAccessible allows the private static fields to be read and written.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
