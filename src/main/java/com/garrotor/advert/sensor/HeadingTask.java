/*
 * Periodically samples device orientation from a HeadingSensor and packages it, along with the
 * accuracy of the last known location, into a HeadingResult. It fills the PeriodicTask hooks for
 * type "heading", the HeadingStore and TaskConfig classes, the cache file name and a lock shared
 * by all instances. readHeading blocks its thread for intervalMillis while the sensor listener
 * writes the volatile reading fields, then reads them. After each successful collect, the interval
 * is refreshed from the SDK config.
 */
package com.garrotor.advert.sensor;

import android.content.Context;
import android.location.Location;

import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.config.TaskConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.location.LocationHelper;
import com.garrotor.advert.request.HeadingStore;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

class HeadingTask extends PeriodicTask<TaskConfig> {

    /**
     * Sleep length for each reading; it starts at 1000 and changes only through setInterval, which
     * accepts values above 1000.
     */
    private long intervalMillis;
    /**
     * The five reading fields are written by the sensor listener and read after the sleep, and
     * volatile makes the latest writes visible across threads. They are never reset, so a period
     * with no reading reports the previous values, or 0 on a new instance.
     */
    private volatile double azimuth;
    private volatile double pitch;
    private volatile double roll;
    private volatile double tilt;
    private volatile double inclination;

    HeadingTask() {
        super();
        intervalMillis = 1000;
    }

    HeadingTask(Context context, long intervalMillis, long maxAgeMillis, TaskConfig options) {
        super(context, maxAgeMillis, options);
        // The field is preset so that a passed interval of 1000 or less keeps 1000, while 5000
        // becomes 5000.
        this.intervalMillis = 1000;

        setInterval(intervalMillis);
    }

    @Override
    protected boolean collect(Context context, long session, SdkConfig sdkConfig) {
        // The interval is refreshed from the SDK config's heading part only when the base
        // collection succeeded; a value of 1000 or less keeps the current interval.
        boolean res = super.collect(context, session, sdkConfig);
        if (res) {
            setInterval(sdkConfig.getHeadingConfig().getIntervalMillis());
            return true;
        }
        return false;
    }

    @Override
    protected Result readHeading() {
        // Location is read only with permission; a null location later makes accuracy "N/A".
        boolean locationGrantedPermissionExists = AppUtils.hasLocationPermission(context);
        Location location;
        if (locationGrantedPermissionExists) {
            location = LocationHelper.getLastLocation(context);
        } else {
            location = null;
        }
        boolean success = true;

        HeadingSensor headingSensor = null;
        try {
            // The sensor is live only between this constructor and stop in the finally block, so
            // readings arrive during the sleep.
            headingSensor = new HeadingSensor(context, new HeadingSensor.HeadingListener() {
                @Override
                public void onReading(HeadingSensor.HeadingReading reading) {
                    azimuth = reading.azimuth;
                    pitch = reading.pitch;
                    roll = reading.roll;
                    tilt = reading.tilt;
                    inclination = reading.inclination;
                }
            }, location);

            // Let the sensor collect readings for the configured interval
            Thread.sleep(intervalMillis);
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, makes readHeading return null instead
            // of a result.
            success = false;
        } finally {
            if (headingSensor != null) {
                headingSensor.stop();
            }
        }

        HeadingResult result = null;
        if (success) {
            result = new HeadingResult(options);

            // A pitch of -1 or lower is reported as "N/A" even when pitch is enabled; -0.5 is
            // reported, while -1.2 becomes "N/A".
            if (pitch > -1) {
                result.pitch = SensorFormatter.isPitchEnabled() ? String.valueOf(pitch) : "N/A";
            } else {
                result.pitch = "N/A";
            }

            // Each value is sent as text only when SensorFormatter enables it, and "N/A"
            // otherwise.
            result.roll = SensorFormatter.isRollEnabled() ? String.valueOf(roll) : "N/A";
            result.tilt = SensorFormatter.isTiltEnabled() ? String.valueOf(tilt) : "N/A";
            result.inclination = SensorFormatter.isInclinationEnabled() ? String.valueOf(inclination) : "N/A";

            result.azimuth = SensorFormatter.isAzimuthEnabled() ? String.valueOf(azimuth) : "N/A";

            if(location == null){
                result.accuracy = "N/A";
            }
            else{
                result.accuracy = SensorFormatter.isAccuracyEnabled() ? String.valueOf(location.getAccuracy()) : "N/A";
            }
        }

        return result;
    }

    @Override
    protected boolean isNotSupported() {
        // The task counts as unsupported whenever location permission is missing.
        return !AppUtils.hasLocationPermission(context);
    }

    @Override
    Class getStoreClass() {
        return HeadingStore.class;
    }

    @Override
    Class getConfigClass() {
        return TaskConfig.class;
    }

    @Override
    protected String getType() {
        return "heading";
    }

    @Override
    String getFileName() {
        // deleteCacheFile builds the same name, so the two must change together.
        return "nmasdgy890y";
    }

    private void setInterval(long intervalMillis) {
        if (intervalMillis > 1000) {
            this.intervalMillis = intervalMillis;
        }
    }

    @Override
    public int getTaskId() {
        return 2003;
    }

    @Override
    protected ReentrantLock getLock() {
        return lock;
    }

    /**
     * Static, so every HeadingTask instance returns the same lock from getLock.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    static void deleteCacheFile(Context context) {
        File file = new File(AppUtils.getStorageDirectory(context), "nmasdgy890y");

        if (file.exists()) {
            file.delete();
        }
    }
}
