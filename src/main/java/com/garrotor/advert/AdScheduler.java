/*
 * Schedules and cancels the SDK's background jobs, keyed by integer ids (1000, 1001 and 2000 to
 * 2008). Each job goes to one of three backends: JobScheduler when AppUtils.useJobScheduler allows
 * it, an AlarmManager broadcast otherwise, or an in-process RepeatingTask when
 * AppUtils.shouldRunInProcess says so. refreshBatch cancels every known job, lets pickNextJob
 * choose the id with the smallest positive delay from computeDelay, and hands that single id to
 * scheduleFor. onConfigChanged diffs two configs into field codes, maps them to jobs to restart or
 * cancel, and writes their new delays into the job StateStore. The static runningTask is read and
 * replaced only inside runnables posted through AppUtils.runOnMainThread.
 */
package com.garrotor.advert;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.garrotor.advert.config.LocationSettings;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.location.LocationHelper;
import com.garrotor.advert.permissions.PermissionChecker;
import com.garrotor.advert.state.AdSdkState;
import com.garrotor.advert.state.StateEditor;
import com.garrotor.advert.state.StateHandle;
import com.garrotor.advert.state.StateStore;
import com.garrotor.advert.state.StateWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Helper class managing the scheduled jobs which execute in the background in the AdSDK.
 */
public final class AdScheduler {
    /**
     * The in-process task started by startTask, or null. It is cleared by stopCurrentTask, which
     * cancelAllJobs and startTask both call.
     */
    private static ScheduledTask runningTask;

    /**
     * Wraps one job id in a RepeatingTask so the job can run inside the app process rather than
     * through JobScheduler or AlarmManager.
     */
    private static class ScheduledTask extends RepeatingTask {
        final int jobId;

        private ScheduledTask(int id) {
            jobId = id;
        }

        @Override
        public void execute() {
            // If the application context is not available yet, the run is skipped silently and
            // nothing is rescheduled.
            Context context = AppUtils.getContext();
            if (context != null) {
                // The completion listener ignores the result, so a finished or failed run does not
                // trigger any follow-up from this task.
                new JobRunner(context, new VerveJob.CompletionListener() {
                    @Override
                    public void onFinished(boolean success) {
                    }
                })
                        .start(jobId);
            }
        }
    }

    /**
     * Schedules specific background job to be executed after given delay, unless the job is run in process.
     * <p/>
     * To schedule for given {@link SdkConfig} use {@link #scheduleFor(Context, SdkConfig, int)} instead.
     * <p/>
     * @param context any valid application context
     * @param runInProcess true if the job is run in process and must not be scheduled here.
     * @param jobId identifier of the job to schedule.
     * @param delay tells how long in the future the job should be executed, in milliseconds.
     */
    public static void schedule(@NonNull Context context, boolean runInProcess, int jobId, long delay) {
        // Unlike scheduleFor, this method never starts an in-process task, so with runInProcess
        // true the job id and delay are dropped.
        if (runInProcess) {
            return;
        }
        // Both backends ignore jobId -1, so an unpicked job (see pickNextJob) schedules nothing on
        // either path.
        if (AppUtils.useJobScheduler(context)) {
            JobSchedulerHelper.scheduleJob(context, jobId, delay);
        } else {
            AlarmScheduler.scheduleAlarm(context, jobId, delay);
        }
    }

    /**
     * Schedules specific background job with the delay taken from given {@link SdkConfig},
     * or starts it as an in-process task if the job is run in process.
     * <p/>
     * @param context any valid application context
     * @param config the SDK config holding the delay interval
     * @param jobId identifier of the job to schedule.
     */
    private static void scheduleFor(@NonNull Context context, @NonNull SdkConfig config, int jobId) {
        // Out-of-process jobs take their delay inside the backend helper; the in-process path
        // computes it here and starts a RepeatingTask.
        if (!AppUtils.shouldRunInProcess(context, config)) {
            if (AppUtils.useJobScheduler(context)) {
                JobSchedulerHelper.scheduleJobFor(context, config, jobId);
            } else {
                AlarmScheduler.scheduleAlarmFor(context, config, jobId);
            }
        } else {
            // computeDelay returns -1 for the unknown id -1, so the id check below is what stops a
            // task from being started when pickNextJob found nothing.
            long delay = computeDelay(context, config, jobId);
            if (jobId != -1) {
                startTask(jobId, delay);
            }
        }
    }

    /**
     * Cancels the execution of specified background job.
     *
     * @param context any valid application context
     * @param jobId identifier of the job to cancel.
     */
    public static void cancel(@NonNull Context context, int jobId) {
        // cancel and cancelJobs only reach JobScheduler or AlarmManager and leave any in-process
        // runningTask alone; only cancelAllJobs stops that too.
        cancelJobs(context, Collections.singletonList(jobId));
    }

    /**
     * Cancels the execution of given background jobs.
     *
     * @param context any valid application context.
     * @param ids identifiers of the jobs to cancel.
     */
    public static void cancelJobs(@NonNull Context context, @NonNull List<Integer> ids) {
        // Chooses the backend by the same AppUtils.useJobScheduler test that schedule uses.
        if (AppUtils.useJobScheduler(context)) {
            JobSchedulerHelper.cancelJobList(context, ids);
        } else {
            AlarmScheduler.cancelAlarms(context, ids);
        }
    }

    /**
     * Returns a new mutable ArrayList on each call, so pickNextJob can remove entries from it. The
     * order (1000, 1001, then 2000 to 2008) decides ties in pickNextJob.
     */
    static List<Integer> allJobIds() {
        List<Integer> ids = new ArrayList<>();

        //normal jobs
        ids.add(1000);
        ids.add(1001);

        //ad jobs
        ids.add(2000);
        ids.add(2001);
        ids.add(2002);
        ids.add(2003);
        ids.add(2004);
        ids.add(2005);
        ids.add(2006);
        ids.add(2007);
        ids.add(2008);
        return ids;
    }

    /**
     * Cancels every job, including the in-process task, and then schedules at most one. When
     * pickNextJob returns -1, every path in scheduleFor ends without scheduling.
     */
    static void refreshBatch(@NonNull Context context, @NonNull SdkConfig config) {
        cancelAllJobs(context);

        int jobId = pickNextJob(context, config);
        scheduleFor(context, config, jobId);
    }

    /**
     * Any nonzero failure count replaces the given delay with the retry interval, whether that is
     * shorter or longer. For example, a base of 3600000 with a failure count of 2 returns
     * getRetryInterval(). A null store keeps the base delay.
     */
    private static long resolveDelay(@Nullable StateStore store, @NonNull SdkConfig config, long delay) {
        if (store != null && store.getFailureCount() != 0) {
            delay = config.getScheduleSettings().getRetryInterval();
        }
        return delay;
    }

    /**
     * Removes by position found with indexOf, because ids.remove(id) with an int would be read as
     * an index rather than a value. Absent ids are ignored.
     */
    private static void removeId(List<Integer> ids, int id) {
        int idx = ids.indexOf(id);
        if (idx > -1) {
            ids.remove(idx);
        }
    }

    /**
     * Returns the id with the smallest positive computeDelay among 1001 and the enabled ad jobs,
     * or -1 if none qualifies. Job 1000 is always excluded.
     */
    private static int pickNextJob(@NonNull Context context, @NonNull SdkConfig config) {
        List<Integer> ids = allJobIds();

        // Location job 1001 is dropped when auto-init is not allowed while the SDK still needs
        // initialization, or when location is unavailable on the device.
        boolean noAdSdkInited = !config.getLocationSettings().isAutoInitAllowed() && SdkStatusChecker.needsInitialization();
        boolean shouldSkipLocation = noAdSdkInited || !AppUtils.isLocationAvailable(context);
        if (shouldSkipLocation) {
            removeId(ids, 1001);
        }

        //job 1000 is never picked here
        removeId(ids, 1000);

        // Stays -1 unless some candidate yields a delay above zero.
        int result = -1;
        long minDelay = Long.MAX_VALUE;

        //pick the job with the shortest positive delay
        for (Integer id : ids) {
            // Example: if 1001 gives 900000 and the enabled jobs 2000 and 2001 both give 600000,
            // then 1001 is taken first, 2000 replaces it, and 2001 is skipped by the >= test. The
            // result is 2000.
            if (isAdJob(id)) {
                //ad jobs have to be enabled in order to be used
                boolean enabled = isEnabled(config, id);
                // A disabled ad job gets delay 0, which the next check treats like a non-positive
                // interval and skips.
                long delay = enabled ? computeDelay(context, config, id) : 0;
                if (delay <= 0) {
                    continue;
                }
                if (delay >= minDelay) {
                    continue;
                }
                minDelay = delay;
                result = id;
            } else {
                // After 1000 is removed, 1001 is the only non-ad id that can reach this branch.
                long delay = computeDelay(context, config, id);
                if (delay <= 0) {
                    continue;
                }
                if (delay >= minDelay) {
                    continue;
                }
                minDelay = delay;
                result = id;
            }
        }
        return result;
    }

    /**
     * Cancels every id from allJobIds on the chosen backend and also stops the in-process task.
     * The stop is posted to the main thread, so it completes after this method returns.
     */
    public static void cancelAllJobs(@NonNull Context context) {
        List<Integer> ids = allJobIds();
        if (AppUtils.useJobScheduler(context)) {
            JobSchedulerHelper.cancelJobList(context, ids);
        } else {
            AlarmScheduler.cancelAlarms(context, ids);
        }
        stopCurrentTask();
    }

    /**
     * Returns the delay for one job id: per-job config intervals, a battery- and init-aware
     * interval for 1001, and a failure-aware interval for 2008. Unknown ids give -1.
     */
    static long computeDelay(@NonNull Context context, @NonNull SdkConfig config, int jobId) {
        long delay;
        switch (jobId) {
            case 1000:
                delay = config.getRequestConfig().getInterval();
                break;
            case 1001:
                // Starting at -1 means that, without SDK state or a job store, the location
                // interval below always wins the max.
                delay = -1;
                AdSdkState state = VerveAdSDK.getSdkState(context);
                if (state != null) {
                    StateStore jobStore = state.getJobStore(context);
                    if (jobStore != null) {
                        //stored delay of the location job
                        delay = jobStore.getDelay(1001);
                    }
                }
                // While the SDK still needs initialization, the auto-init interval pair is used
                // instead of the normal pair.
                boolean autoInit = SdkStatusChecker.needsInitialization();
                float levelNow = AppUtils.getBatteryLevel(context);
                // The battery threshold comes from the job 2000 config but governs the location
                // job; changedFields reports it under code 6 for that reason.
                float levelSpecified = config.getJob2000Config().getBatteryThreshold();

                LocationSettings settings = config.getLocationSettings();
                // Low battery means the threshold is strictly above the current level. For
                // example, threshold 20 with level 15 is low, and threshold 15 with level 15 is
                // not.
                boolean lowBattery = levelSpecified > levelNow;
                long loc;
                if (autoInit) {
                    loc = lowBattery ? settings.getAutoInitLowBatteryInterval() : settings.getAutoInitInterval();
                } else {
                    loc = lowBattery ? settings.getLowBatteryInterval() : settings.getInterval();
                }

                //take the larger of both delays
                delay = delay > loc ? delay : loc;
                break;
            case 2000:
                delay = config.getJob2000Config().getInterval();
                break;
            case 2001:
                delay = config.getJob2001Config().getInterval();
                break;
            case 2002:
                delay = config.getJob2002Config().getInterval();
                break;
            case 2003:
                delay = config.getJob2003Config().getInterval();
                break;
            case 2004:
                delay = config.getJob2004Config().getInterval();
                break;
            case 2005:
                delay = config.getJob2005Config().getInterval();
                break;
            case 2006:
                delay = config.getJob2006Config().getInterval();
                break;
            case 2007:
                delay = config.getJob2007Config().getInterval();
                break;
            case 2008:
                AdSdkState currentState = VerveAdSDK.getSdkState(context);
                StateStore store = currentState != null ? currentState.getJobStore(context) : null;
                // The auto-update interval is the base, switched to the retry interval while the
                // job store reports failures.
                delay = resolveDelay(store, config, config.getScheduleSettings().getAutoUpdateInterval());
                break;
            default:
                delay = -1;
                break;
        }
        return delay;
    }

    /**
     * Returns a fixed-size list from Arrays.asList, so callers cannot add or remove ids. It covers
     * the same ids as isAdJob.
     */
    public static List<Integer> adJobIds() {
        return Arrays.asList(2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007, 2008);
    }

    /**
     * Jobs 2000 to 2007 need both their schedule flag and a positive config interval. Job 2008
     * needs only the auto-update flag. Any other id is false.
     */
    static boolean isEnabled(@NonNull SdkConfig config, @IntRange(from = 2000, to = 2008) int jobId) {
        switch (jobId) {
            case 2000:
                return config.getScheduleSettings().job2000.isEnabled() && config.getJob2000Config().getInterval() > 0;
            case 2001:
                return config.getScheduleSettings().job2001.isEnabled() && config.getJob2001Config().getInterval() > 0;
            case 2002:
                return config.getScheduleSettings().job2002.isEnabled() && config.getJob2002Config().getInterval() > 0;
            case 2003:
                return config.getScheduleSettings().job2003.isEnabled() && config.getJob2003Config().getInterval() > 0;
            case 2004:
                return config.getScheduleSettings().job2004.isEnabled() && config.getJob2004Config().getInterval() > 0;
            case 2005:
                return config.getScheduleSettings().job2005.isEnabled() && config.getJob2005Config().getInterval() > 0;
            case 2006:
                return config.getScheduleSettings().job2006.isEnabled() && config.getJob2006Config().getInterval() > 0;
            case 2007:
                return config.getScheduleSettings().job2007.isEnabled() && config.getJob2007Config().getInterval() > 0;
            case 2008:
                return config.getScheduleSettings().isAutoUpdateEnabled();
        }
        return false;
    }

    /**
     * Compares two configs and returns numeric change codes. Codes 0 to 5 are the intervals of
     * jobs 2000 to 2005, 6 is location, 8 and 9 are jobs 2006 and 2007, 10 is logging, 11 to 15
     * are whole-settings equality, 16 is auto-update and 17 is the config17 value. onConfigChanged
     * handles them in this list order.
     */
    private static List<Integer> changedFields(@NonNull SdkConfig oldConfig, @NonNull SdkConfig newConfig) {
        List<Integer> fields = new ArrayList<>();
        if (oldConfig.getJob2000Config().getInterval() != newConfig.getJob2000Config().getInterval()) {
            fields.add(0);
        }
        if (oldConfig.getJob2001Config().getInterval() != newConfig.getJob2001Config().getInterval()) {
            fields.add(1);
        }
        if (oldConfig.getJob2002Config().getInterval() != newConfig.getJob2002Config().getInterval()) {
            fields.add(2);
        }
        if (oldConfig.getJob2003Config().getInterval() != newConfig.getJob2003Config().getInterval()) {
            fields.add(3);
        }
        if (oldConfig.getJob2004Config().getInterval() != newConfig.getJob2004Config().getInterval()) {
            fields.add(4);
        }
        if (oldConfig.getJob2005Config().getInterval() != newConfig.getJob2005Config().getInterval()) {
            fields.add(5);
        }
        // Location settings are compared with equals, so a change in any of their fields reports
        // code 6 once, even if the battery threshold also changed.
        if (!oldConfig.getLocationSettings().equals(newConfig.getLocationSettings()) ||
            oldConfig.getJob2000Config().getBatteryThreshold() != newConfig.getJob2000Config().getBatteryThreshold()) {
            fields.add(6);
        }
        if (!oldConfig.getLogSettings().equals(newConfig.getLogSettings())) {
            fields.add(10);
        }
        if (!oldConfig.getScheduleSettings().equals(newConfig.getScheduleSettings())) {
            fields.add(11);
        }
        if (!oldConfig.getConfig12().equals(newConfig.getConfig12())) {
            fields.add(12);
        }
        if (!oldConfig.getConfig13().equals(newConfig.getConfig13())) {
            fields.add(13);
        }
        if (!oldConfig.getConfig14().equals(newConfig.getConfig14())) {
            fields.add(14);
        }
        if (!oldConfig.getConfig15().equals(newConfig.getConfig15())) {
            fields.add(15);
        }
        // The schedule settings are also compared as a whole under code 11, so an auto-update
        // change can add both 11 and 16.
        if (oldConfig.getScheduleSettings().getAutoUpdateInterval() != newConfig.getScheduleSettings().getAutoUpdateInterval() ||
            oldConfig.getScheduleSettings().isAutoUpdateEnabled() != newConfig.getScheduleSettings().isAutoUpdateEnabled()) {
            fields.add(16);
        }

        if (oldConfig.getJob2006Config().getInterval() != newConfig.getJob2006Config().getInterval()) {
            fields.add(8);
        }
        if (oldConfig.getConfig17().getValue() != newConfig.getConfig17().getValue()) {
            fields.add(17);
        }
        if (oldConfig.getJob2007Config().getInterval() != newConfig.getJob2007Config().getInterval()) {
            fields.add(9);
        }
        return fields;
    }

    /**
     * Turns config differences into stored delays: 0 for cancelled jobs and a freshly computed
     * delay for restarted ones. It applies the log level and forwards config17 changes
     * immediately. It does not call JobScheduler, AlarmManager or the in-process task itself.
     */
    @WorkerThread
    public static void onConfigChanged(@Nullable Context context, @NonNull SdkConfig oldConfig, @NonNull SdkConfig newConfig) {
        List<Integer> fields = changedFields(oldConfig, newConfig);
        List<Integer> jobsToRestart = new ArrayList<>();
        List<Integer> jobsToCancel = new ArrayList<>();
        //adjust jobs
        for (int field : fields) {
            // Codes 11 to 15 have no case here, so those changes cause no job action.
            switch (field) {
                case 0:
                    if (isEnabled(newConfig, 2000)) {
                        jobsToRestart.add(2000);
                    } else {
                        jobsToCancel.add(2000);
                    }
                    break;
                case 1:
                    if (isEnabled(newConfig, 2001)) {
                        jobsToRestart.add(2001);
                    } else {
                        jobsToCancel.add(2001);
                    }
                    break;
                case 2:
                    if (isEnabled(newConfig, 2002)) {
                        jobsToRestart.add(2002);
                    } else {
                        jobsToCancel.add(2002);
                    }
                    break;
                case 3:
                    if (isEnabled(newConfig, 2003)) {
                        jobsToRestart.add(2003);
                    } else {
                        jobsToCancel.add(2003);
                    }
                    break;
                case 4:
                    if (isEnabled(newConfig, 2004)) {
                        jobsToRestart.add(2004);
                    } else {
                        jobsToCancel.add(2004);
                    }
                    break;
                case 5:
                    if (isEnabled(newConfig, 2005)) {
                        jobsToRestart.add(2005);
                    } else {
                        jobsToCancel.add(2005);
                    }
                    break;
                // Location changes always restart 1001, without an enabled check, and also trigger
                // refreshLocation further down.
                case 6:
                    jobsToRestart.add(1001);
                    break;
                case 8:
                    if (isEnabled(newConfig, 2006)) {
                        jobsToRestart.add(2006);
                    } else {
                        jobsToCancel.add(2006);
                    }
                    break;
                case 9:
                    if (isEnabled(newConfig, 2007)) {
                        jobsToRestart.add(2007);
                    } else {
                        jobsToCancel.add(2007);
                    }
                    break;
                // Only levels of 2 and above are applied. If VerveAdSDK.instance() throws because
                // the SDK is not initialized, a warning is logged and the loop continues.
                case 10: {
                    if (newConfig.getLogSettings() != null) {
                        int level = newConfig.getLogSettings().getLevel();
                        if (level >= 2) {
                            try {
                                VerveAdSDK instance = VerveAdSDK.instance();
                                instance.setLogPrintLevel(level);
                            } catch (Exception e) {
                                VerveLog.warn("Cannot set log level: AdSdk is not initialized! ");
                            }
                        }
                    }
                    break;
                }
                // The four combinations are: on to off cancels, off to on restarts, on to on
                // restarts with the new interval, and off to off (only the interval changed)
                // cancels again, storing delay 0.
                case 16:
                    boolean usedAutoUpdates = oldConfig.getScheduleSettings().isAutoUpdateEnabled();
                    boolean enableAutoUpdates = newConfig.getScheduleSettings().isAutoUpdateEnabled();
                    if (usedAutoUpdates && !enableAutoUpdates) {
                        //cancel perma-jobs
                        jobsToCancel.add(2008);
                    } else if (!usedAutoUpdates && enableAutoUpdates) {
                        //start perma-jobs
                        jobsToRestart.add(2008);
                    } else if (usedAutoUpdates) {
                        //just update task timings
                        jobsToRestart.add(2008);
                    } else {
                        jobsToCancel.add(2008);
                    }
                    break;
                // Forwards the change to the SDK instance; failures are swallowed inside
                // notifyChange.
                case 17:
                    notifyChange(newConfig, oldConfig);
                    break;
            }
        }
        //store the new persistent state
        if (context != null) {
            // Without a context, SDK state or job store, the restart and cancel decisions are
            // discarded and nothing is persisted.
            AdSdkState state = VerveAdSDK.getSdkState(context);
            if (state != null) {
                StateStore jobStore = state.getJobStore(context);
                if (jobStore != null) {
                    // The editor is created lazily, so empty restart and cancel lists open no
                    // editor and commit nothing. When an id appears in both lists, the restart
                    // loop runs second and its delay is written last.
                    StateEditor editor = null;
                    for (int id : jobsToCancel) {
                        editor = editor == null ? jobStore.edit(context) : editor;
                        editor.putDelay(id, 0);
                    }
                    for (int id : jobsToRestart) {
                        editor = editor == null ? jobStore.edit(context) : editor;
                        long delay = computeDelay(context, newConfig, id);
                        editor.putDelay(id, delay);

                        // The location handle is refreshed right after the new 1001 delay is put
                        // into the editor, before the editor is committed.
                        if (id == 1001) {
                            refreshLocation(context, state);
                        }
                    }
                    if (editor != null) {
                        // All delay writes from both loops go out in this single commit.
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * Resets the location attempt counter, requests a location update and clears the pending flag
     * only when the handle reports an update is due, then commits the writer in either case.
     */
    @WorkerThread
    private static void refreshLocation(@NonNull Context context, @NonNull AdSdkState state) {
        StateHandle handle = state.getLocationHandle(context);
        if (handle != null) {
            StateWriter writer = handle.edit(context);
            writer.setAttempts(0);
            boolean shouldUpdate = handle.isUpdateDue();
            if (shouldUpdate) {
                // request a location update
                LocationHelper.requestUpdate(context, state);
                writer.setPending(false);
            }
            writer.commit();
        }
    }

    /**
     * Being static synchronized, concurrent calls are serialized on the AdScheduler class. Any
     * exception, such as the SDK not being initialized, is dropped.
     */
    @WorkerThread
    private static synchronized void notifyChange(SdkConfig newConfig, SdkConfig oldConfig) {
        try {
            VerveAdSDK instance = VerveAdSDK.instance();
            instance.onConfigChanged(newConfig, oldConfig);
        } catch (Exception ignore) {
            //ignore this exception since it may occur when calling AdSdk when not initialized
        }
    }

    /**
     * Drops as many leading characters as PREFIX has and parses the rest, so "verve_job_2003"
     * gives 2003. Null, empty, too-short or non-numeric actions return -1.
     */
    public static int parseJobId(@Nullable String action) {
        int jobId = -1;
        if (!TextUtils.isEmpty(action)) {
            try {
                String raw = action.substring(AlarmScheduler.PREFIX.length());
                jobId = Integer.parseInt(raw);
            } catch (Exception ignore) {
                //no job id in the action - fail
            }
        }
        return jobId;
    }

    /**
     * The cancel runs on the main thread, so runningTask is still set when this method returns.
     */
    private static void stopCurrentTask() {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ScheduledTask current = runningTask;
                if (current != null) {
                    current.cancel();
                    runningTask = null;
                }
            }
        });
    }

    /**
     * The stop and the new task are posted as two separate main-thread runnables, with the stop
     * posted first. The long delay is narrowed to int for scheduleOnce.
     */
    private static void startTask(final int jobId, final long delay) {
        stopCurrentTask();

        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                runningTask = new ScheduledTask(jobId);
                runningTask.scheduleOnce((int) delay);
            }
        });
    }

    /**
     * JobScheduler and JobInfo exist from API 21, hence the annotation. This helper is reached
     * only after AppUtils.useJobScheduler returns true.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static class JobSchedulerHelper {
        private static void scheduleJob(@NonNull Context context, int jobId, long delay) {
            // -1 is the "no job picked" value from pickNextJob.
            if (jobId == -1) {
                return;
            }

            // JobInfo.Builder.setPersisted requires RECEIVE_BOOT_COMPLETED, so the job survives
            // reboots only when the app holds that permission.
            boolean persistent = PermissionChecker.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED);
            ComponentName name = new ComponentName(context, VerveSupportJobService.class);
            // With minimum latency and deadline both equal to delay, the job becomes due at about
            // delay ms and needs any network, but not an idle device.
            JobInfo job = new JobInfo.Builder(jobId, name)
                    .setOverrideDeadline(delay)
                    .setMinimumLatency(delay)
                    .setPersisted(persistent)
                    .setRequiresDeviceIdle(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();

            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                // Any pending job with the same id is removed before the new JobInfo is scheduled.
                js.cancel(jobId);
                js.schedule(job);
            }
        }

        /**
         * Re-reads shouldRunInProcess and passes it to schedule. When called from scheduleFor it
         * is always false, so the call ends in scheduleJob.
         */
        private static void scheduleJobFor(@NonNull Context context, SdkConfig config, int jobId) {
            boolean runInProcess = AppUtils.shouldRunInProcess(context, config);
            long delay = computeDelay(context, config, jobId);
            AdScheduler.schedule(context, runInProcess, jobId, delay);
        }

        /**
         * An empty list returns before the JobScheduler service is looked up.
         */
        private static void cancelJobList(@NonNull Context context, @NonNull List<Integer> jobIds) {
            if (jobIds.isEmpty()) {
                return;
            }
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) {
                for (int id : jobIds) {
                    js.cancel(id);
                }
            }
        }
    }

    private static class AlarmScheduler {
        /**
         * Prefix of the broadcast action; parseJobId relies on its length to recover the job id.
         */
        private static final String PREFIX = "verve_job_";

        private static void scheduleAlarm(@NonNull Context context, int jobId, long delay) {
            if (jobId != -1) {
                AlarmScheduler.setAlarm(context, jobId, delay);
            }
        }

        /**
         * The delay is computed only for a real id, then passed to setAlarm, which enforces the
         * 5000 ms floor.
         */
        private static void scheduleAlarmFor(@NonNull Context context, SdkConfig config, int jobId) {
            if (jobId != -1) {
                long delay = computeDelay(context, config, jobId);
                setAlarm(context, jobId, delay);
            }
        }

        private static void cancelAlarms(@NonNull Context context, @NonNull List<Integer> jobIds) {
            if (jobIds.isEmpty()) {
                return;
            }
            for (int id : jobIds) {
                cancelAlarm(context, id);
            }
        }

        /**
         * Any delay under 5000, including 0 or -1, becomes 5000, so an alarm fires at least 5 s
         * out. Returns whether a PendingIntent was made, though both callers ignore the result.
         */
        private static boolean setAlarm(Context context, int jobId, long delay) {
            if (delay < 5000) {
                //the minimum delay is 5 seconds
                delay = 5000;
            }
            boolean res = false;
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    // The same component, action and request code (jobId) are built in
                    // cancelAlarm, so both methods address the same PendingIntent for a given job.
                    Intent intent = new Intent(context, VerveSupportReceiver.class);
                    intent.setAction(PREFIX + jobId);
                    intent.putExtra("sign", AdScheduler.class.getCanonicalName());

                    //cancel in advance
                    cancelAlarm(context, jobId);

                    PendingIntent pi = PendingIntent.getBroadcast(context, jobId, intent, 0);
                    long when = SystemClock.elapsedRealtime() + delay;
                    // From KitKat on, AlarmManager.set may be deferred, so setExact is used.
                    // ELAPSED_REALTIME_WAKEUP counts time in deep sleep and wakes the device when
                    // it fires.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
                    } else {
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, pi);
                    }
                    res = pi != null;
                }
            } catch (Exception e) {
                res = false;
            }
            return res;
        }

        /**
         * Rebuilds the PendingIntent that setAlarm uses and cancels it. Any exception, such as a
         * missing service, is swallowed.
         */
        private static void cancelAlarm(@NonNull Context context, int jobId) {
            try {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    Intent intent = new Intent(context, VerveSupportReceiver.class);
                    intent.setAction(PREFIX + jobId);
                    intent.putExtra("sign", AdScheduler.class.getCanonicalName());
                    PendingIntent pi = PendingIntent.getBroadcast(context, jobId, intent, 0);
                    alarmManager.cancel(pi);
                }
            } catch (Exception e) {
                //to ignore
            }
        }
    }

    /**
     * Inclusive range: 2000 and 2008 are ad jobs, while 1999, 2009, 1000 and 1001 are not.
     */
    static boolean isAdJob(int jobId) {
        return jobId >= 2000 && jobId <= 2008;
    }
}
