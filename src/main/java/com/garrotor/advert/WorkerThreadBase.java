package com.garrotor.advert;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Random;

/**
 * Base class for classes that require background task execution.
 * Derived classes must implement at least dispatchMessage() method to handle incoming messages.
 *
 */
abstract class WorkerThreadBase {

    /** Handler bound to the worker thread's looper, so messages are executed on the worker thread */
    volatile MessageHandler handler;

    /** Looper used when handler is initially created, so it could be shut down */
    private volatile Looper looper;

    WorkerThreadBase() {
        // start thread
        HandlerThread tmpThread = null;
        try {
            // The random suffix gives each worker thread a distinct name; abs keeps it mostly
            // non-negative.
            tmpThread = new HandlerThread("AVTRM[" + Math.abs(new Random().nextInt()) + "]");
            tmpThread.start();
        } catch (Throwable e) {
            // ignore and continue without a worker
        }

        // If the thread could not start, handler stays null and all posts are dropped.
        if (tmpThread != null) {
            looper = tmpThread.getLooper();
            handler = new MessageHandler(this, looper);
        }
    }

    /**
     * Messages still queued are discarded; the detach also stops any message being handled from
     * reaching the owner.
     */
    protected void shutdownWorker() {
        // shutdown the worker thread but do not wait for its completion
        if (looper != null) {
            looper.quit();
            looper = null;
        }

        if (handler != null) {
            handler.detach();
            handler = null;
        }
    }

    protected abstract void dispatchMessage(Message msg);

    /** Static version of handler of messages. This class uses thread service as reference. */
    protected static final class MessageHandler extends Handler {
        private WorkerThreadBase owner;

        MessageHandler(WorkerThreadBase service, Looper looper) {
            super(looper);

            owner = service;
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner != null)
                owner.dispatchMessage(msg);
        }

        void detach() {
            owner = null;
        }
    }
}
