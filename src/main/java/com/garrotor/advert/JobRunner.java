/*
 * Runs the job cycle for one job id on its own HandlerThread and reports the outcome to an
 * optional completion listener on the looper of the thread that built the runner. start and
 * restart post a message to the worker handler, whose handleJob builds a JobCycle wired to a
 * JobCallback. A cycle that cannot start goes through fail, while a started one reports later
 * through JobCallback. Both paths quit the worker looper and pass the result to CallbackHandler,
 * which calls the listener and then drops the runner's reference to that handler.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Random;

/**
 * Starts the {@link JobCycle} of a job on a private HandlerThread and reports completion on the looper of the
 * thread that built the runner.
 */
class JobRunner {
    private volatile Looper looper;
    private volatile WorkerHandler workerHandler;
    /**
     * Null when no listener was given or once a result has been delivered, and notifyListener then
     * does nothing.
     */
    private CallbackHandler callbackHandler;

    private JobCycle cycle;
    private Context context;

    JobRunner(@NonNull final Context appContext, @Nullable final VerveJob.CompletionListener callback) {
        this.context = appContext;

        int threadId = Math.abs(new Random().nextInt());
        final HandlerThread handlerThread = new HandlerThread("VEH[" + threadId + "]");
        handlerThread.start();

        looper = handlerThread.getLooper();
        workerHandler = new WorkerHandler(looper);

        if (callback != null) {
            // Looper.myLooper() is the constructing thread's looper, so with a callback the runner
            // must be built on a thread that has one.
            callbackHandler = new CallbackHandler(Looper.myLooper(), callback, new ResetAction() {
                @Override
                void onFinished() {
                    clearCallback();
                }
            });
        }
    }

    JobRunner(@NonNull final Context context) {
        this(context, null);
    }

    public void start(int jobId) {
        dispatch(jobId, false);
    }

    public void restart(int jobId) {
        dispatch(jobId, true);
    }

    /**
     * arg1 carries the job id and arg2 the restart flag as 1 or 0. After the worker looper quits,
     * messages sent here are not handled.
     */
    private void dispatch(int jobId, boolean onlyThisJob) {
        final Message message =  workerHandler.obtainMessage();
        message.arg1 = jobId;
        message.arg2 = onlyThisJob ? 1 : 0;
        workerHandler.sendMessage(message);
    }

    private void handleJob(final Message msg) {
        final int jobId = msg.arg1;
        boolean onlyThisJob = msg.arg2 == 1;

        cycle = new JobCycle(context, new JobCallback(this, jobId), jobId);

        // Let jobs start
        if (cycle.hasHandler()) {
            // A restart runs only its job (runOnlyFirstType); a plain start runs every due job
            // (runDueJobs).
            boolean started = onlyThisJob ? cycle.runOnlyFirstType() : cycle.runDueJobs();
            if (!started) {
                fail(jobId);
            }
        } else {
            fail(jobId);
        }
    }

    /**
     * Reports false when the cycle has no handler or none of its jobs started.
     */
    private void fail(int jobId) {
        reset();
        stopWorker(jobId, "can't start");
        notifyListener(false);
    }

    private void reset() {
        cycle = null;
        context = null;
    }

    /**
     * Quitting the looper ends the HandlerThread and drops any messages still queued.
     */
    private void stopWorker(int jobId, String cause) {
        if (looper != null) {
            looper.quit();
        }
    }

    private void notifyListener(boolean result) {
        if (callbackHandler != null) {
            callbackHandler.notifyResult(result);
        }
    }

    private void clearCallback() {
        callbackHandler = null;
    }

    private final class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleJob(msg);
        }
    }

    private static final class CallbackHandler extends Handler {
        private ResetAction resetAction;
        private VerveJob.CompletionListener listener;

        CallbackHandler(Looper looper, final VerveJob.CompletionListener listener, ResetAction resetAction) {
            super(looper);
            this.listener = listener;
            this.resetAction = resetAction;
        }

        /**
         * Posting moves the listener and the reset onto this handler's looper, whatever thread
         * reported the result.
         */
        private void notifyResult(final boolean success) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinished(success);
                        if (resetAction != null) {
                            resetAction.onFinished();
                        }
                    }
                }
            });
        }
    }

    /**
     * Nulling owner after the first call makes any later onFinished call do nothing.
     */
    private static class JobCallback implements VerveJob.CompletionListener {
        private JobRunner owner;
        private int jobId;

        JobCallback(JobRunner owner, int jobId) {
            this.owner = owner;
            this.jobId = jobId;
        }

        @Override
        public void onFinished(boolean success) {
            if (owner != null) {
                owner.stopWorker(jobId, "jobs finished");
                owner.notifyListener(success);
                owner = null;
            }
        }
    }

    private abstract static class ResetAction {
        private Looper looper;

        ResetAction() {
            this.looper = Looper.myLooper();
        }

        abstract void onFinished();
    }
}
