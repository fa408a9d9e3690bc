/*
 * Fetches the SDK config from the ad server and, on success, stores it, resets the failure count,
 * and hands the old and new configs to AdScheduler.onConfigChanged before reporting the new one.
 * On any I/O or JSON failure the stored config is left as it is, the failure count goes up by one,
 * and the listener gets an error carrying no config. fetch builds the URL from the server address,
 * package name, SDK version, optional keyword and advertising id.
 */
package com.garrotor.advert.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garrotor.advert.AdScheduler;
import com.garrotor.advert.ServiceUtils;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveJob;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.config.SdkConfig;
import com.garrotor.advert.internal.HttpUtils;
import com.garrotor.advert.sensor.AdvertisingInfo;
import com.garrotor.advert.state.StateStore;

import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The config job (1000): fetches the SDK config from the ad server's {@code /config} with the partner keyword
 * and advertising identity, stores it, and lets the scheduler adjust the jobs to it. A failed fetch keeps the
 * stored config and counts a failure, which makes the next auto-update (2008) come after the retry interval.
 */
public final class ConfigJob implements VerveJob<SdkConfig, VerveJob.ResultListener<ConfigResult, ConfigResult>> {

    @Override
    public int getType() {
        return 1000;
    }

    @Override
    public boolean run(Context context, SdkConfig sdkConfig, AdvertisingInfo advertisingInfo, long initStartTime,
                       ResultListener<ConfigResult, ConfigResult> completion) {
        StateStore store = VerveAdSDK.getSdkState(context).getJobStore(context);
        SdkConfig fetched;
        try {
            fetched = fetch(context, advertisingInfo);
        } catch (IOException | JSONException e) {
            VerveLog.warn("Config request failed: " + e.getMessage());
            // commit writes at once, so the raised count is already stored when the listener hears
            // of the failure.
            store.edit(context).setFailureCount(store.getFailureCount() + 1).commit();
            completion.onError(new ConfigResult(null));
            return true;
        }
        // The old config is read before it is overwritten so the scheduler can compare the two.
        SdkConfig old = VerveAdSDK.getSdkConfig(context);
        VerveAdSDK.storeSdkConfig(context, fetched);
        store.edit(context).setFailureCount(0).commit();
        AdScheduler.onConfigChanged(context, old, fetched);
        completion.onSuccess(new ConfigResult(fetched));
        return true;
    }

    private static SdkConfig fetch(Context context, AdvertisingInfo advertisingInfo) throws IOException, JSONException {
        String server = VerveAdSDK.getServerUrl(context);
        // An unset or empty server address fails like a network error and takes the failure path
        // in run.
        if (TextUtils.isEmpty(server)) {
            throw new IOException("no ad server set");
        }
        // appendEncodedPath adds config after the server's own path, so a server path of /api
        // becomes /api/config?app=…&sdk=….
        Uri.Builder uri = Uri.parse(server).buildUpon().appendEncodedPath("config")
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("sdk", VerveAdSDK.sdkVersion());
        String keyword = ServiceUtils.loadPartnerKeyword(context);
        if (!TextUtils.isEmpty(keyword)) {
            uri.appendQueryParameter("keywords", keyword);
        }
        // The id and the limit-tracking flag are sent together, lat as 1 or 0; with no id neither
        // is sent.
        if (advertisingInfo.advertisingId != null) {
            uri.appendQueryParameter("adid", advertisingInfo.advertisingId)
                    .appendQueryParameter("lat", advertisingInfo.limitAdTracking ? "1" : "0");
        }
        HttpURLConnection connection = HttpUtils.openConnection(uri.build().toString(), new HttpUtils.HttpOptions());
        try {
            int code = connection.getResponseCode();
            // Any status other than 200 is treated as a failed fetch.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            return SdkConfig.parse(HttpUtils.read(connection.getInputStream()));
        } finally {
            // The connection is closed on every path, including a failed read or parse.
            connection.disconnect();
        }
    }
}
