/*
 * Base for a background service that drives location-related SDK work on a dedicated worker
 * thread. start() makes sure the SDK singleton exists, initializing it with the stored partner
 * keyword when needed, then posts a start message. dispatchMessage on the worker thread routes
 * start, refresh, enabled-change and timestamp messages to their handlers. Permission results and
 * location provider changes can start the location job once location becomes usable. Subclasses
 * supply lifecycle hooks such as onInitialize, onStart, onResume and onRequestCompleted. destroy()
 * unregisters both receivers, stops the worker and drops the application reference.
 */
package com.garrotor.advert;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.data.SessionRecord;
import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.permissions.LocationAccuracy;
import com.garrotor.advert.permissions.PermissionChecker;
import com.garrotor.advert.sensor.ComponentRegistry;
import com.garrotor.advert.state.AdSdkState;

abstract class LocationAwareSdkService extends WorkerThreadBase {

    /** Last known SDK state.
     * It is updated in single worker thread but read in other threads */
    volatile boolean sdkEnabled = true; //< to be on the safe side assume enabled

    /** Indicates whether services detected that location was enabled on device */
    private boolean locationEnabled;

    /** The application context in which SDK services are running. This variable is going to be "null"
     * when SDK services are destroyed. */
    protected Application application;

    /** This variable indicates whether request is currently in flight so we could avoid making another call */
    private volatile boolean requestInFlight;

    /** The partner keyword, loaded from storage or overridden */
    protected volatile String partnerKeyword;

    /**
     * Time in milliseconds of the last permission result; a new request needs more than 1000 ms to
     * have passed since then.
     */
    private long lastPermissionTime;
    /**
     * Set when a permission request is made and cleared only when a result with request code 60000
     * arrives, so at most one request is outstanding.
     */
    private boolean permissionRequestPending;

    /** Controls if fine location permission should be requested */
    private volatile boolean useFineLocation;

    /** Cleared when the session timestamp update has finished */
    volatile boolean fetchInProgress;

    /** Receives the results of permission requests */
    private volatile BroadcastReceiver permissionReceiver;

    private volatile ProvidersChangedReceiver providersReceiver;
    /**
     * Pending debounce task for provider changes, or null when none is scheduled; both the
     * receiver and the task itself read and write it.
     */
    private RepeatingTask providerDelayedTask;

    LocationAwareSdkService(Application application) {
        this.application = application;
    }

    /**
     * Overridable source of the SDK configuration, used when ad availability is recomputed.
     */
    protected SdkConfig getSdkConfig(Context context) {
        return VerveAdSDK.getSdkConfig(context);
    }

    public void start(@NonNull final StartCallback callback) {
        // Location state is sampled at start so that later provider broadcasts can detect a real
        // change.
        locationEnabled = AppUtils.isLocationProviderEnabled(application);

        // If instance() throws, the SDK is treated as not initialized.
        boolean sdkInitialized = false;
        try {
            VerveAdSDK.instance();
            sdkInitialized = true;
        } catch (Exception e) {
            // not initialized
        }

        // run only if initialized
        if (sdkInitialized)
            postStart(callback);
        else {
            // we need to initialize the SDK just to get keywords and be able later on to make requests
            VerveAdSDK.isInitialized(application, new VerveAdSDK.InitializationCallback() {
                @Override
                public void onChecked(boolean isInitialized) {
                    // The keyword is loaded and the SDK initialized only when the check reports
                    // true; on false nothing further happens and the start callback is never
                    // called.
                    if (isInitialized) {
                        // produceValue loads the keyword and also records the on/off flag in
                        // enabled, so onValue initializes with a flag and keyword read in the same
                        // pass.
                        new AsyncRunner().runForValue(new AsyncRunner.GetCallback<String>() {
                            private boolean enabled;

                            @Override
                            public void onValue(@Nullable String partnerKeyword) {
                                initialize(partnerKeyword);
                            }

                            @Override
                            public String produceValue() {
                                return fetchKey();
                            }

                            public String fetchKey() {
                                enabled = VerveAdSDK.isOn(application);
                                return ServiceUtils.loadPartnerKeyword(application);
                            }

                            public void initialize(@Nullable String partnerKeyword) {
                                // The on/off flag is passed as 1 for on and 0 for off; the
                                // initialization listener then posts the start message.
                                VerveAdSDK.initialize(application, partnerKeyword, enabled ? 1 : 0, new VerveAdSDK.InitializationListener() {
                                    @Override
                                    public void onInitialized(VerveAdSDK sdk) {
                                        postStart(callback);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sets the stored session's timestamp to now when both a state and a session exist;
     * fetchInProgress is cleared in onDone.
     */
    protected void recordSession() {
        new AsyncRunner().runAction(new AsyncRunner.SetCallback<Void>() {
            @Override
            public void consumeValue(Void voidValue) {
                AdSdkState state = VerveAdSDK.getSdkState(application);
                if (state != null) {
                    SessionRecord session = state.getSession(application);
                    if (session != null)
                        session.edit(application).setTimestamp(System.currentTimeMillis()).save();
                }
            }

            @Override
            public void onDone() {
                fetchInProgress = false;
            }
        });
    }

    /**
     * Starts the location job (1001) unless one is already running. This is done asynchronously.
     *
     */
    protected synchronized void startLocationJob() {
        // The synchronized check-and-set lets concurrent callers start at most one job; the flag
        // is cleared in the completion listener before subclasses hear of it through
        // onRequestCompleted.
        if (!requestInFlight) {
            requestInFlight = true;

            new JobRunner(application, new VerveJob.CompletionListener() {
                @Override
                public void onFinished(boolean completed) {
                    requestInFlight = false;
                    onRequestCompleted();
                }
            }).restart(1001);
        }
    }

    private void registerPermissionReceiver() {
        // Runtime permission results exist only from API 23 (M), so the receiver is registered
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread and is skipped when a receiver already exists, so
                    // repeated starts keep a single one.
                    if (permissionReceiver == null) {
                        permissionReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                int requestCode = intent.getIntExtra("RequestPermissionActivity.BroadCast.RequestCode", 0);
                                boolean isAllowed = intent.getBooleanExtra("RequestPermissionActivity.BroadCast.Result", false);
                                boolean isThisFeature = false;
                                // Only request code 60000, the code requestLocationPermission
                                // sends, is handled; results with other codes are ignored and
                                // leave permissionRequestPending set.
                                switch (requestCode) {
                                    case 60000:
                                        isThisFeature = true;
                                }

                                if (isThisFeature) {
                                    // The job starts only if the permission was granted and
                                    // location can be accessed at this moment.
                                    locationEnabled = AppUtils.canAccessLocation(context);
                                    if (isAllowed && locationEnabled)   // do we allow and also the location services are enabled?
                                        startLocationJob();

                                    // record current time so request is not coming too fast
                                    lastPermissionTime = System.currentTimeMillis();

                                    permissionRequestPending = false;
                                }
                            }
                        };
                        LocalBroadcastManager.getInstance(application).registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
                    }
                }
            });
        }
    }

    /**
     * Calls after the receiver is cleared do nothing.
     */
    private void unregisterPermissionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver != null) {
            LocalBroadcastManager.getInstance(application.getApplicationContext()).unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
        }
    }

    private void registerProvidersReceiver() {
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check avoids a second receiver on repeated starts.
                if (providersReceiver == null) {
                    providersReceiver = new ProvidersChangedReceiver();
                    application.registerReceiver(providersReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
                }
            }
        });
    }

    private void unregisterProvidersReceiver() {
        if (providersReceiver != null) {
            application.unregisterReceiver(providersReceiver);
            providersReceiver = null;
        }
    }

    /**
     * Overrides partner keyword for network requests.
     *
     * @param partnerKeyword	Override value of request "keywords" parameter.
     */
    void setPartnerKeyword(@Nullable String partnerKeyword) {
        Context context = AppUtils.getAppContext();
        // A null or empty keyword is logged as an error and changes nothing.
        if (TextUtils.isEmpty(partnerKeyword)) {
            if (context != null)
                VerveLog.error(context.getString(R.string.error_supportService_partnerKeywordEmpty));
            return;
        }

        if (context != null)
            VerveLog.info(context.getString(R.string.info_supportService_partnerKeywordOverridden, partnerKeyword));

        // Only a different value is stored: the field is updated at once and written to storage
        // asynchronously, so repeating the same keyword causes no write.
        if (this.partnerKeyword == null || !this.partnerKeyword.equals(partnerKeyword)) {
            this.partnerKeyword = partnerKeyword;
            new AsyncRunner().runWithValue(partnerKeyword, new AsyncRunner.SetCallback<String>() {
                @Override
                public void consumeValue(String value) {
                    ServiceUtils.storePartnerKeyword(application, value);
                }
            });
            VerveLog.info("Partner keyword overridden: " + partnerKeyword);
        }
    }

    /**
     * The subclass hook runs while receivers and the worker are still live, and application is
     * nulled last because both unregister calls still use it.
     */
    public final void destroy() {
        onDestroy();

        unregisterProvidersReceiver();
        unregisterPermissionReceiver();

        shutdownWorker();

        application = null;
    }

    @Override
    protected void dispatchMessage(Message msg) {
        // dispatch message processing
        switch (msg.what) {
            // Codes 1 start, 2 timestamp, 3 refresh and 4 enabled change match the post methods
            // that send them; any other code is ignored.
            case 1:
                handleStart((StartCallback) msg.obj);
                break;

            case 3:
                onRefresh();
                break;

            case 4:
                handleEnabledChange(msg.arg1 > 0);
                break;

            case 2:
                onTimestamp((Long)msg.obj);
                break;
        }
    }

    /**
     * Like the other post methods, this drops the message when the handler is null, which happens
     * when the worker thread could not be created or has been shut down.
     */
    private void postStart(@NonNull StartCallback callback) {
        if (handler != null) {
            Message tmpMessage = handler.obtainMessage();
            tmpMessage.what = 1;
            tmpMessage.obj = callback;
            handler.sendMessage(tmpMessage);
        }
    }

    void postTimestamp(long timestamp) {
        if (handler != null) {
            Message tmpMessage = handler.obtainMessage();
            tmpMessage.what = 2;
            // The long is boxed to Long here and cast back in dispatchMessage.
            tmpMessage.obj = timestamp;
            handler.sendMessage(tmpMessage);
        }
    }

    void postRefresh() {
        if (handler != null)
            handler.sendEmptyMessage(3);
    }

    void postEnabledChange(boolean enabled) {
        if (handler != null) {
            Message tmpMessage = handler.obtainMessage();
            tmpMessage.what = 4;
            // The flag travels in arg1 as 1 or 0 and is read back as arg1 > 0.
            tmpMessage.arg1 = enabled ? 1 : 0;
            handler.sendMessage(tmpMessage);
        }
    }

    @WorkerThread
    private void handleStart(@Nullable final LocationAwareSdkService.StartCallback callback) {
        // When the SDK is off, nothing is registered and only the failure callback is posted.
        if (VerveAdSDK.isOn(application)) {
            // initialize all properties
            useFineLocation = PermissionChecker.shouldUseFineLocation(application);

            // Provide code that is requesting permissions with listener we would catch here
            registerPermissionReceiver();

            onInitialize();

            // update partner key
            partnerKeyword = ServiceUtils.loadPartnerKeyword(application);

            // onInitialize runs both before and after the keyword load, so only the second call
            // sees the stored keyword.
            onInitialize();

            registerProvidersReceiver();

            // Invoke callback to tell caller we have started executing tasks
            if (callback != null) {
                // The callback runs on the looper the caller supplied, not on the worker thread,
                // and looper is cleared first so the callback stops referencing it.
                new Handler(callback.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.looper = null;
                            callback.onSuccess();
                        }
                    }
                });
            }
        } else {
            // invoke failure callback so that caller could handle it
            if (callback != null) {
                new Handler(callback.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.looper = null;
                            callback.onFailure();
                        }
                    }
                });
            }
        }
    }

    /**
     * Method that is called when SDK state has changed
     *
     * @param enabled	True if SDK was enabled and false if SDK has been disabled
     */
    @WorkerThread
    private void handleEnabledChange(final boolean enabled) {
        // skip repeating of same action
        if (sdkEnabled == enabled)
            return;

        // save new state
        sdkEnabled = enabled;

        // Turning on resumes and starts the subclass; turning off recomputes ad availability and
        // then either asks for location permission or starts the location job.
        if (sdkEnabled) {
            onResume();
            onStart();
        } else {
            setAdAvailable(AppUtils.isAdAvailable(application, getSdkConfig(application)));

            boolean hasLocationPermission = false;
            if (useFineLocation)
                hasLocationPermission = PermissionChecker.hasFineLocationPermission(application);
            else
                hasLocationPermission = PermissionChecker.hasCoarseLocationPermission(application);

            // if permission is missing and it is okay to request again then request permission
            boolean sdkInitialized = false;
            try {
                // If instance() throws, the SDK is treated as not ready.
                sdkInitialized = VerveAdSDK.instance().isReady(application);
            } catch (Exception e) {
                // ignore
            }

            // Permission is requested only when it is missing, the SDK is ready, no request is
            // pending and more than 1000 ms have passed since the last result; a result at time T
            // blocks new requests until after T+1000. Otherwise, with permission held and location
            // accessible, the job starts unless one is in flight.
            if (!hasLocationPermission && sdkInitialized) {
                if (!permissionRequestPending && System.currentTimeMillis()-1000 > lastPermissionTime) {
                    permissionRequestPending = true;
                    requestLocationPermission();
                }
            } else if (!requestInFlight && hasLocationPermission && AppUtils.canAccessLocation(application))
                startLocationJob();
        }
    }

    /**
     * Asks for fine or coarse location permission
     *
     */
    @WorkerThread
    protected void requestLocationPermission() {
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Request code 60000 is the same code the permission receiver filters on.
                PermissionChecker.requestPermission(application, useFineLocation ? LocationAccuracy.FINE_LOCATION : LocationAccuracy.COARSE_LOCATION, 60000);
            }
        });
    }

    /**
     * Does nothing by default; subclasses override it to act on values sent by postTimestamp.
     */
    @WorkerThread
    protected void onTimestamp(long timestamp) {
    }

    @WorkerThread
    protected void onRefresh() {
    }

    abstract void setAdAvailable(boolean enabled);

    protected abstract void onDestroy();

    protected abstract void onInitialize();

    protected abstract void onRequestCompleted();

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onResume();

    /**
     * Holds the looper on which handleStart posts onSuccess or onFailure.
     */
    abstract static class StartCallback {
        private Looper looper;

        StartCallback(Looper looper) {
            this.looper = looper;
        }

        /**
         * Indicates that service has started and therefore it is good to report success to caller
         */
        abstract void onSuccess();

        /**
         * Indicates that service has not started and therefore it is good to report failure to caller
         */
        abstract void onFailure();
    }

    /**
     * Debounces provider broadcasts: each one cancels any pending check and schedules a new one
     * 2000 ms later, so a burst of changes leads to a single comparison with locationEnabled.
     */
    private class ProvidersChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    if (providerDelayedTask == null) {
                        providerDelayedTask = new RepeatingTask() {
                            @Override
                            public void execute() {
                                boolean currentLocationEnabled = AppUtils.isLocationProviderEnabled(context);
                                // Acts only on a real change: when location turns off, the
                                // component registry is reset and onStart runs; when it turns on,
                                // the location job starts unless one is in flight.
                                if (locationEnabled != currentLocationEnabled) {
                                    locationEnabled = currentLocationEnabled;
                                    if (!locationEnabled) {
                                        ComponentRegistry.reset(context);

                                        onStart();
                                    } else if (!requestInFlight)
                                        startLocationJob();
                                }

                                // Clearing the field lets the next broadcast create a new task
                                // instead of rescheduling this finished one.
                                providerDelayedTask = null;
                            }
                        };
                    } else {
                        providerDelayedTask.cancel();
                    }
                    providerDelayedTask.scheduleOnce(2000);
                }
            }
        }
    }
}
