/*
 * Turns accelerometer and magnetometer events into heading readings and hands each to the
 * listener. The constructor starts its own handler thread and registers both sensors on it, so
 * onSensorChanged runs there. Each event replaces the latest values of its sensor. Once both are
 * known and give a valid rotation matrix, a full reading is computed and delivered. stop
 * unregisters the sensors and quits the thread.
 */
package com.garrotor.advert.sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;

/**
 * Reads the device's heading from the accelerometer and the magnetometer on a thread of its own until
 * {@link #stop()}: azimuth (degrees from north, true north when a location is known), pitch, roll, tilt from the
 * horizontal and the magnetic inclination.
 */
class HeadingSensor implements SensorEventListener {

    interface HeadingListener {
        void onReading(HeadingReading reading);
    }

    static final class HeadingReading {
        double azimuth;
        double pitch;
        double roll;
        double tilt;
        double inclination;
    }

    private final SensorManager sensorManager;
    private final HeadingListener listener;
    /**
     * Degrees added to the magnetic azimuth to turn it into a true-north azimuth; 0 when no
     * location is given.
     */
    private final float declination;
    private final HandlerThread thread = new HandlerThread("VerveHeading");
    private float[] gravity;
    private float[] geomagnetic;

    HeadingSensor(Context context, HeadingListener listener, @Nullable Location location) {
        this.listener = listener;
        declination = location == null ? 0 : new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(), location.getTime()).getDeclination();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Started before getLooper, which waits for the thread's looper; without a SensorManager
        // the thread still runs until stop.
        thread.start();
        if (sensorManager != null) {
            Handler handler = new Handler(thread.getLooper());
            register(Sensor.TYPE_ACCELEROMETER, handler);
            register(Sensor.TYPE_MAGNETIC_FIELD, handler);
        }
    }

    private void register(int type, Handler handler) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        // A missing sensor is skipped; without both sensors no reading is ever delivered.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, handler);
        }
    }

    void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        thread.quit();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The values are cloned because the system may reuse the event's array for later
            // events.
            gravity = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values.clone();
        }
        float[] r = new float[9];
        float[] i = new float[9];
        if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(r, i, gravity, geomagnetic)) {
            return;
        }
        float[] orientation = SensorManager.getOrientation(r, new float[3]);
        HeadingReading reading = new HeadingReading();
        // Adding 360 before the modulo keeps the result in 0 to 360: a magnetic azimuth of -90
        // with declination 5 gives (-85 + 360) % 360 = 275.
        reading.azimuth = (Math.toDegrees(orientation[0]) + declination + 360) % 360;
        reading.pitch = Math.toDegrees(orientation[1]);
        reading.roll = Math.toDegrees(orientation[2]);
        double g = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        // Tilt is the angle between gravity and the device's z axis: lying flat gives gravity near
        // (0, 0, 9.81), so acos(1) = 0 degrees; a zero vector gives 0 instead of dividing by zero.
        reading.tilt = g == 0 ? 0 : Math.toDegrees(Math.acos(gravity[2] / g));
        reading.inclination = Math.toDegrees(SensorManager.getInclination(i));
        listener.onReading(reading);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
