package com.garrotor.advert.sensor;

import android.content.Context;

import com.garrotor.advert.VerveJob;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A data-collection task (jobs 2000 to 2007): each run takes one reading and appends it as a JSON line to the
 * task's file in the SDK's storage, dropping records older than the task's maximum age.
 *
 * @param <T> the task's config
 */
abstract class PeriodicTask<T> {
    /**
     * Seven days in ms: 7 × 24 × 3,600,000 = 604,800,000.
     */
    private static final long DEFAULT_MAX_AGE = 7 * 24 * 3600000L;

    Context context;
    T options;
    private final long maxAgeMillis;

    /**
     * Leaves context and options null. collect sets the context on the first run.
     */
    PeriodicTask() {
        maxAgeMillis = DEFAULT_MAX_AGE;
    }

    PeriodicTask(Context context, long maxAgeMillis, T options) {
        this.context = context;
        this.maxAgeMillis = maxAgeMillis;
        this.options = options;
    }

    /** One reading; its fields go into the task's record. */
    static class Result implements VerveJob.ResultType, VerveJob.ErrorType {
        JSONObject toJson() throws JSONException {
            return new JSONObject();
        }
    }

    /**
     * Takes and stores one reading unless the device cannot give it or another run of the task holds its lock.
     *
     * @param session the start time of the SDK session the reading belongs to
     * @return whether a reading was stored
     */
    protected boolean collect(Context context, long session, SdkConfig sdkConfig) {
        if (this.context == null) {
            // The application context is kept, so a task held in a static runner does not pin an
            // activity.
            this.context = context.getApplicationContext();
        }
        if (isNotSupported()) {
            return false;
        }
        ReentrantLock lock = getLock();
        // tryLock rather than lock: an overlapping run gives up at once instead of waiting and
        // then storing a second reading.
        if (!lock.tryLock()) {
            return false;
        }
        try {
            Result result = readHeading();
            if (result == null) {
                return false;
            }
            JSONObject record = result.toJson();
            // These keys overwrite any same-named fields of the reading.
            record.put("type", getType()).put("time", System.currentTimeMillis()).put("session", session);
            store(record);
            return true;
        } catch (JSONException | IOException e) {
            VerveLog.warn("Task " + getType() + " not stored: " + e.getMessage());
            return false;
        } finally {
            // Released in finally, so no failure, not even a runtime exception, leaves the task
            // locked.
            lock.unlock();
        }
    }

    private void store(JSONObject record) throws IOException, JSONException {
        File file = new File(AppUtils.getStorageDirectory(context), getFileName());
        // Every store drops records older than now minus the max age. A line without "time" reads
        // as 0 and is dropped.
        long oldest = System.currentTimeMillis() - maxAgeMillis;
        List<String> kept = new ArrayList<>();
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // A line that is not JSON throws here, before anything is written, so the file
                    // stays as it was and the new reading is not stored.
                    if (new JSONObject(line).optLong("time") >= oldest) {
                        kept.add(line);
                    }
                }
            }
        }
        kept.add(record.toString());
        // The whole file is rewritten, not appended to: kept lines in their old order, then the
        // new record, each ending in a newline.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (String line : kept) {
                out.write(line);
                out.write('\n');
            }
        }
    }

    protected abstract Result readHeading();

    protected abstract boolean isNotSupported();

    abstract Class getStoreClass();

    abstract Class getConfigClass();

    protected abstract String getType();

    abstract String getFileName();

    public abstract int getTaskId();

    protected abstract ReentrantLock getLock();
}
