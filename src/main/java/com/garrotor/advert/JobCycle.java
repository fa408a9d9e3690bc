/*
 * Runs a chain of scheduled jobs one at a time through handler messages on a worker thread.
 * runDueJobs posts message 1, which builds a queue of due job ids, while runOnlyFirstType posts
 * message 2, whose queue holds only firstType. After an advertising info fetch, message 3 takes
 * the next id and starts its AdJobRunner. The runner's completion posts message 4, which records
 * the run in the StateStore and posts 3 again; an id that cannot start is skipped by posting 3
 * directly. An empty queue finishes the cycle: config and the batch schedule are refreshed, the
 * listener gets true, and the worker shuts down.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.sensor.AdvertisingInfo;
import com.garrotor.advert.sensor.ComponentRegistry;
import com.garrotor.advert.state.AdSdkState;
import com.garrotor.advert.state.StateEditor;
import com.garrotor.advert.state.StateStore;

import java.util.LinkedList;
import java.util.List;

class JobCycle extends WorkerThreadBase {

    private static class ResultHolder {
        private AdvertisingInfo advertisingInfo;
        private LinkedList<Integer> queue;

        ResultHolder(AdvertisingInfo advertisingInfo, LinkedList<Integer> queue) {
            // A copy of the advertising info and of the queue goes with each message, so later steps do
            // not change state that is already queued.
            this.advertisingInfo = advertisingInfo.copy();
            this.queue = new LinkedList<>(queue);
        }

    }

    /**
     * Reports a runner's completion back to the cycle as message 4; owner is dropped after the
     * first call, so any repeat onFinished is ignored.
     */
    private static class LoadCallback implements VerveJob.CompletionListener {

        private LinkedList<Integer> queue;
        private int adType;
        private AdvertisingInfo advertisingInfo;
        private JobCycle owner;

        LoadCallback(JobCycle owner, AdvertisingInfo advertisingInfo, LinkedList<Integer> queue, int adType) {
            this.owner = owner;
            this.advertisingInfo = advertisingInfo;
            this.queue = queue;
            this.adType = adType;
        }

        @Override
        public void onFinished(boolean successful) {
            if (owner != null) {
                owner.postResult(advertisingInfo, queue, adType, successful);
                owner = null;
            }
        }
    }

    private SdkConfig config;
    private Context context;
    private VerveJob.CompletionListener listener;
    private JobRunnerFactory factory;
    private int firstType;
    private StateStore stateStore;
    private long initStartTime;
    /**
     * Whether the fetched advertising info came from cache; recordEvent uses it to mark ad jobs
     * cached.
     */
    private volatile boolean cached;

    JobCycle(Context context, VerveJob.CompletionListener listener, int type) {
       // Fields are filled only when a handler exists; without one, postStart returns false and
       // nothing runs.
       if (hasHandler()) {
           this.context = context;
           this.listener = listener;
           firstType = type;
           config = VerveAdSDK.getSdkConfig(context);
           factory = new JobRunnerFactory();

           AdSdkState state = VerveAdSDK.getSdkState(context);
           if (state != null) {
               stateStore = state.getJobStore(context);
           }

           initStartTime = VerveAdSDK.getInitStartTime(context);
       }
    }

    @WorkerThread
    private boolean shouldLoad(int type) {

        // Type 1000 ignores stored validity and loads only when it is the type this cycle was
        // started for.
        if (type == 1000) {
            return firstType == 1000;
        }

        // Without a state store, validUntil stays 0, so every other type counts as due.
        long validUntil = 0;

        if (stateStore != null) {
            validUntil = stateStore.getValidUntil(type);
        }

        // -1 can only come from the store, so stateStore is set here; the type gets a fresh delay
        // and is skipped this cycle.
        if (validUntil == -1) {
            // should be re-scheduled
            stateStore.edit(context)
                    .putDelay(type, AdScheduler.computeDelay(context, config, type))
                    .apply();

            return false;
        }

        // A type is due once the current time passes validUntil: with validUntil 5000, time 6000
        // loads and time 5000 does not.
        return System.currentTimeMillis() > validUntil;
    }

    @WorkerThread
    private LinkedList<Integer> buildQueue(boolean offline) {
        LinkedList<Integer> queue = new LinkedList<>();

        for (Integer jobId : AdScheduler.allJobIds()) {
            if (shouldLoad(jobId)) {
                if (1001 == jobId) {
                    // 1001 is queued only when online, and is skipped when initialization is still
                    // needed with ping disabled. For example, needsInitialization true and ping
                    // false give loadConfig true, so nothing is added.
                    boolean pingEnabled = config.getGeneralConfig().isPingEnabled();
                    boolean loadConfig = SdkStatusChecker.needsInitialization() && !pingEnabled;
                    if (!loadConfig) {
                        if (!offline) {
                            queue.add(jobId);
                        }
                    }
                } else if (AdScheduler.isAdJob(jobId)) {
                    // Ad jobs also need AdScheduler.isEnabled for the current config.
                    if (AdScheduler.isEnabled(config, jobId)) {
                        queue.add(jobId);
                    }
                } else {
                    queue.add(jobId);
                }
            }
        }

        // Moves firstType to the front if it is due, so it runs first.
        if (queue.contains(firstType) && removeIfPresent(queue, firstType)) {
            queue.addFirst(firstType);
        }

        if (queue.contains(2008)) {

            boolean removed = removeIfPresent(queue, 2008);

            // Without an SDK start in this process, 2008 runs last; otherwise it is taken out and
            // set up as a session with its own delay where a state store exists.
            if (initStartTime == 0) {
                if (removed) {
                    queue.addLast(2008);
                }
            } else if (stateStore != null) {
                stateStore.edit(context)
                        .setSessionStarted(true)
                        .putDelay(2008, config.getLocationConfig().getSessionDelay())
                        .apply();
            }
        }

        return queue;
    }

    @WorkerThread
    private boolean removeIfPresent(@NonNull List<Integer> queue, int jobId) {
        // indexOf boxes the id, and remove(index) then deletes that element; calling remove with
        // the int id would treat it as a position.
        int index = queue.indexOf(jobId);
        if (index > -1) {
            queue.remove(index);
            return true;
        }
        return false;
    }

    public boolean runDueJobs() {
        return postStart(true);
    }

    public boolean runOnlyFirstType() {
        return postStart(false);
    }

    private boolean postStart(boolean checkEligibility) {
        if (handler != null) {
            // Message 1 builds the full queue of due jobs, and message 2 loads only firstType.
            handler.sendEmptyMessage(checkEligibility ? 1 : 2);
            return true;
        } else {
            return false;
        }
    }

    @WorkerThread
    private void start(boolean checkEligibility) {
        // Runs before the on/off check, so ad jobs are cancelled even when the SDK is off.
        cancelAdJobsIfDisabled();

        if (!VerveAdSDK.isOn(context)) {
            finish();
        } else {
            // Also notifies ComponentRegistry when offline; the flag only affects job 1001, and
            // the firstType-only path ignores it.
            boolean offline = handleOffline();
            LinkedList<Integer> queue;

            if (!checkEligibility) {
                queue = new LinkedList<>();
                queue.add(firstType);
            } else {
                queue = buildQueue(offline);
            }

            // With nothing due, the cycle finishes without fetching the advertising id.
            if (queue.isEmpty()) {
                finish();
                return;
            }

            final LinkedList<Integer> finalQueue = queue;

            AdvertisingIdProvider provider = new AdvertisingIdProvider();
            provider.fetchAdvertisingId(context, this, new AdvertisingIdProvider.AdvertisingInfoCallback() {
                @Override
                public void onAdvertisingInfo(AdvertisingInfo advertisingInfo) {
                    // cached is set before message 3 is posted, so recordEvent sees it for each
                    // later job.
                    cached = advertisingInfo.cached;
                    queueResult(advertisingInfo, finalQueue);
                }
            });
        }
    }

    @WorkerThread
    private void loadNext(AdvertisingInfo advertisingInfo, LinkedList<Integer> queue) {

        // pollFirst removes the head and yields null on an empty queue, which ends the cycle.
        Integer next = queue.pollFirst();

        if (next != null) {
            // A missing runner or a refused start moves straight on to the next id; otherwise
            // LoadCallback continues the chain.
            if (!tryLoad(advertisingInfo, queue, next)) {
                queueResult(advertisingInfo, queue);
            }
        } else {
            finish();
        }
    }

    private void queueResult(AdvertisingInfo advertisingInfo, LinkedList<Integer> queue) {
        if (handler != null) {
            // Without a handler the result is dropped and the chain stops.
            Message message = handler.obtainMessage();

            message.what = 3;
            message.obj = new ResultHolder(advertisingInfo, queue);

            handler.sendMessage(message);
        }
    }

    private void finishCycle() {
        // Reloads config when the cycle was started for 1000, before the batch schedule is
        // refreshed with it.
        refreshConfig(firstType);
        AdScheduler.refreshBatch(context, config);
    }

    @WorkerThread
    @Override
    protected void dispatchMessage(Message msg) {
        if (msg.what == 1) {
            start(true);
        } else if (msg.what == 2) {
            start(false);
        } else if (msg.what == 3) {
            ResultHolder holder = (ResultHolder) msg.obj;
            loadNext(holder.advertisingInfo, holder.queue);
        } else if (msg.what == 4) {
            handleResult(msg);
        }
    }

    @WorkerThread
    private boolean tryLoad(final AdvertisingInfo advertisingInfo, final LinkedList<Integer> queue, final int type) {
        AdJobRunner jobRunner = factory.create(type);

        return jobRunner != null && jobRunner.runJob(
                context,
                config,
                advertisingInfo,
                initStartTime,
                new LoadCallback(this, advertisingInfo, queue, type)
        );
    }

    private void refreshConfig(int type) {
        if (type == 1000) {
            config = VerveAdSDK.getSdkConfig(context);
        }
    }

    @WorkerThread
    private void recordEvent(int type, boolean success) {
        if (stateStore != null) {
            long now = System.currentTimeMillis();
            // validUntil is recorded from now and the delay AdScheduler computes for the type.
            long validity = AdScheduler.computeDelay(context, config, type);

            if (type == 2008) {
                //session finished
                stateStore.edit(context)
                        .setSessionStarted(false)
                        .apply();
            }

            // 1000 and 1001 leave no run record; 2008 has already ended the session above and is
            // still recorded.
            boolean record = type != 1001
                    && type != 1000;

            if (!record) {
                return;
            }

            StateEditor editor = stateStore.edit(context);

            editor.setLastRun(type, now)
                    .setValidUntil(type, now, validity);

            // Only a successful ad job other than 2008, run with cached advertising info, is
            // marked cached.
            if (success) {
                if (type != 2008
                        && AdScheduler.isAdJob(type)
                        && cached) {
                    editor.markCached(type);
                }
            }

            editor.apply();
        }
    }

    private void postResult(AdvertisingInfo advertisingInfo, LinkedList<Integer> queue, int type, boolean completed) {
        Message message = handler.obtainMessage();

        message.what = 4;
        message.obj = new ResultHolder(advertisingInfo, queue);
        message.arg1 = type;
        // arg1 carries the job type and arg2 the outcome as 1 or 0.
        message.arg2 = completed ? 1 : 0;

        handler.sendMessage(message);
    }

    @WorkerThread
    private void handleResult(Message msg) {
        ResultHolder holder = (ResultHolder) msg.obj;

        int type = msg.arg1;
        boolean completed = msg.arg2 > 0;

        // Config is reloaded after job 1000 so that the jobs after it use the new one.
        refreshConfig(type);
        recordEvent(type, completed);
        queueResult(holder.advertisingInfo, holder.queue);
    }

    @WorkerThread
    private boolean handleOffline() {
        boolean offline = !AppUtils.isOnline(context);

        if (offline) {
            ComponentRegistry.onOffline(context);
            return true;
        }

        return false;
    }

    private void cancelAdJobsIfDisabled() {
        // cancel the ad jobs when the feature is disabled
        if (!this.config.getLocationConfig().isEnabled()) {
            AdScheduler.cancelJobs(context, AdScheduler.adJobIds());
        }
    }

    private void release() {
        shutdownWorker();
        context = null;
        listener = null;
    }

    private void finish() {
        // finishCycle and the listener run while context and listener are still set; release then
        // nulls them.
        finishCycle();

        if (listener != null) {
            listener.onFinished(true);
        }

        release();
    }

    boolean hasHandler() {
        return handler != null;
    }
}
