package com.garrotor.advert;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.request.ConfigJob;
import com.garrotor.advert.request.ConfigResult;
import com.garrotor.advert.sensor.AdvertisingInfo;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class AdLoadAdapter implements VerveJob<Object, VerveJob.ResultListener<AdLoadAdapter.LoadResult, VerveJob.ErrorType>> {

    @Override
    public boolean run(final Context ctx, final SdkConfig sdkConfig,
                       final AdvertisingInfo advertisingInfo, long timestamp,
                       final ResultListener<LoadResult, ErrorType> listener) {
        return loadWith(ctx, sdkConfig, listener);
    }

    @Override
    public int getType() {
        return 4000;
    }

    /**
     * Forwards every run to a fresh ConfigJob with a default AdvertisingInfo and a zero
     * timestamp, ignoring the advertising info and timestamp passed in.
     */
    private boolean loadWith(final Context ctx, final SdkConfig sdkConfig,
                             final ResultListener<LoadResult, ErrorType> listener) {
        ConfigJob loader = new ConfigJob();
        return loader.run(ctx, sdkConfig, new AdvertisingInfo(), 0L, new ResultListener() {
                    @Override
                    public void onError(ErrorType errorType) {
                        handleFailure((ConfigResult) errorType);
                    }

                    @Override
                    public void onSuccess(ResultType resultType) {
                        handleResult((ConfigResult) resultType);
                    }

                    // Reschedules with the config carried by the result, falling back to the
                    // original config when the result carries none.
                    public void handleResult(ConfigResult result) {
                        SdkConfig nextConfig = result.getConfig();
                        if (nextConfig == null) {
                            nextConfig = sdkConfig;
                        }
                        AdScheduler.refreshBatch(ctx, nextConfig);
                        listener.onSuccess(new LoadResult());
                    }

                    // A failed load still reschedules the original config and reports success, so
                    // the caller's listener never sees onError from this adapter.
                    public void handleFailure(ConfigResult errorType) {
                        AdScheduler.refreshBatch(ctx, sdkConfig);
                        listener.onSuccess(new LoadResult());
                    }
        });
    }

    static class LoadResult implements ResultType {
    }
}
