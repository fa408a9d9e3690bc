package com.garrotor.advert.sensor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garrotor.advert.AdJobRunner;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveJob;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.request.ConfigJob;

/**
 * The runners of the data tasks (2000 to 2007) and of the config auto-update (2008). Of the data tasks this SDK
 * has the heading task (2003); the others have no collector and get no runner, so a cycle skips them.
 */
public final class ComponentRegistry {

    private ComponentRegistry() {
    }

    /**
     * Any other id, data task or not, gives null.
     */
    @Nullable
    public static AdJobRunner<?, ?, ?, ?> createJobRunner(int jobId) {
        switch (jobId) {
            case 2003:
                return new AdJobRunner<>(new TaskJob(new HeadingTask()));
            case 2008:
                return new AdJobRunner<>(new ConfigJob());
            default:
                return null;
        }
    }

    /** The location job is skipped while offline: it is marked pending, to be due once back online. */
    public static void onOffline(@NonNull Context context) {
        // commit() writes at once, so the pending flag is stored before this returns, and the
        // handle's isUpdateDue() then reports an update due.
        VerveAdSDK.getSdkState(context).getLocationHandle(context).edit(context).setPending(true).commit();
    }

    /** Location was turned off: the records that rest on it are dropped. */
    public static void reset(@NonNull Context context) {
        HeadingTask.deleteCacheFile(context);
    }

    /** Runs a data task as a job. */
    private static final class TaskJob
            implements VerveJob<Object, VerveJob.ResultListener<PeriodicTask.Result, PeriodicTask.Result>> {
        private final PeriodicTask<?> task;

        TaskJob(PeriodicTask<?> task) {
            this.task = task;
        }

        @Override
        public int getType() {
            // The job's type is the task's id, so the heading runner has type 2003.
            return task.getTaskId();
        }

        @Override
        public boolean run(Context context, SdkConfig sdkConfig, AdvertisingInfo advertisingInfo, long initStartTime,
                           ResultListener<PeriodicTask.Result, PeriodicTask.Result> completion) {
            // The outcome reaches the caller only through the listener: a missing sensor, a lock
            // held by another run or a failed write all come back as onError with an empty result.
            if (task.collect(context, initStartTime, sdkConfig)) {
                completion.onSuccess(new PeriodicTask.Result());
            } else {
                completion.onError(new PeriodicTask.Result());
            }
            // Returns true whichever way collect went.
            return true;
        }
    }
}
