package com.garrotor.advert;

import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

/**
 * Runs callbacks on a background thread and reports back on the main thread.
 */
public final class AsyncRunner {

    /**
     * Applies given value. Called on background thread
     */
    public abstract static class SetCallback<T> {

        /**
         * Applies given value on background thread
         */
        @WorkerThread
        public abstract void consumeValue(T value);

        /**
         * Called on main thread when value is applied in background
         */
        public void onDone() {
        }
    }

    /**
     * Produces a value.
     * Called on background thread
     */
    public abstract static class GetCallback<T> {

        @WorkerThread
        public abstract T produceValue();

        /**
         * Called on main thread when the value is produced
         */
        public abstract void onValue(@Nullable T value);
    }

    /**
     * Runs SetCallback.consumeValue on the thread pool and onDone on the main thread; exceptions
     * from either callback are swallowed.
     */
    private static final class SetValueTask<T> extends AsyncTask<T, Void, Void> {

        private SetCallback<T> callback;

        SetValueTask(SetCallback<T> callback) {
            this.callback = callback;
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(T... objects) {
            try {
                if (callback != null) {
                    // With no arguments (runAction) the callback receives null.
                    callback.consumeValue(objects != null && objects.length > 0 ? objects[0] : null);
                }
            } catch (Throwable t) {
                // ignored
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            notifyCallbackDone();
        }

        private void notifyCallbackDone() {
            if (callback != null) {
                try {
                    callback.onDone();
                } catch (Throwable t) {
                    // ignored
                }
            }
        }

        /**
         * If the task cannot be started, onDone is still called on the calling thread, so callers
         * are notified either way.
         */
        @SafeVarargs
        private final void executeSetter(T... objects) {
            try {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objects);
            } catch (Throwable t) {
                // task could not be started
                notifyCallbackDone();
            }
        }
    }

    /**
     * Produces a value in the background and hands it to onValue on the main thread; a throwing or
     * null callback yields null.
     */
    private static final class GetValueTask<R> extends AsyncTask<Void, Void, R> {

        private GetCallback<R> callback;

        GetValueTask(GetCallback<R> callback) {
            this.callback = callback;
        }

        @Override
        protected R doInBackground(Void... params) {
            try {
                if (callback != null) {
                    return callback.produceValue();
                }
            } catch (Throwable t) {
                // ignored
            }
            return null;
        }

        @Override
        protected void onPostExecute(R r) {
            super.onPostExecute(r);
            deliverValue(r);
        }

        private void deliverValue(@Nullable R r) {
            if (callback != null) {
                try {
                    callback.onValue(r);
                } catch (Throwable t) {
                    // ignored
                }
            }
        }

        /**
         * A start failure delivers null immediately on the calling thread instead of from
         * onPostExecute.
         */
        private void startTask() {
            try {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Throwable t) {
                // task could not be started
                deliverValue(null);
            }
        }
    }

    /**
     * Pass given value to callback in background thread and notify callback in UI thread
     * @param value value to pass
     * @param callback callback
     * @param <T> type of value
     */
    public <T> void runWithValue(T value, SetCallback<T> callback) {
        SetValueTask<T> setter = new SetValueTask<>(callback);
        setter.executeSetter(value);
    }

    /**
     * Run action without input values in background thread
     * @param callback callback
     */
    public void runAction(SetCallback<Void> callback) {
        SetValueTask<Void> setter = new SetValueTask<>(callback);
        setter.executeSetter();
    }

    /**
     * Get value in background thread and call callback in UI thread
     * @param callback getter callback
     * @param <T> type of gotten value
     */
    public <T> void runForValue(GetCallback<T> callback) {
        GetValueTask<T> task = new GetValueTask<>(callback);
        task.startTask();
    }
}
