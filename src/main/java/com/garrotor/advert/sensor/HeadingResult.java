/*
 * Holds one heading reading as text fields and writes them as the JSON fields of the task's
 * record, together with the task's configured interval.
 */
package com.garrotor.advert.sensor;

import com.garrotor.advert.config.TaskConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One heading reading (task 2003), each value as text ("N/A" when not reported).
 */
class HeadingResult extends PeriodicTask.Result {
    String pitch;
    String roll;
    String tilt;
    String inclination;
    String azimuth;
    String accuracy;
    private final long interval;

    HeadingResult(TaskConfig options) {
        // Without a task config the interval is recorded as 0.
        interval = options != null ? options.getInterval() : 0;
    }

    @Override
    JSONObject toJson() throws JSONException {
        // A field left null is omitted, since JSONObject.put with a null value removes the key.
        return new JSONObject().put("pitch", pitch).put("roll", roll).put("tilt", tilt)
                .put("inclination", inclination).put("azimuth", azimuth).put("accuracy", accuracy)
                .put("interval", interval);
    }
}
