/*
 * Checks in the background whether the running SDK version is the latest published tag and, if
 * not, logs a message and in one SDK mode also shows a notification. startVersionCheck launches
 * VersionCheckTask on the thread pool only when the device has a network. The task fetches the tag
 * list, reads the newest name through readVersionName, compares it part by part with the SDK
 * version, and hands any message back to the main thread.
 */
package com.garrotor.advert;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import com.garrotor.advert.internal.AppUtils;
import com.garrotor.advert.internal.HttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class VersionChecker {
    void startVersionCheck(@NonNull Context context) {
        boolean hasNetwork = AppUtils.hasNetwork(context);

        if (!hasNetwork) {
            return;
        }

        try {
            // Any throwable from building or launching the task is swallowed, so the check does
            // not disturb the caller.
            new VersionCheckTask(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            // Catch anything to make sure exceptions do not leak.
        }
    }

    /**
     * Returns version name from input stream
     * @param  inputStream content to read
     * @return version name
     * @throws Exception on IO errors
     */
    @VisibleForTesting
    synchronized String readVersionName(final InputStream inputStream) throws Exception {
        // Joins all lines without separators, parses the result as a JSON array and reads the name
        // of its first element; an empty array or a non-string name throws to the caller. Both the
        // reader and the raw stream are closed in the finally block.
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder responseContent = new StringBuilder();

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                responseContent.append(inputLine);
            }

            JSONArray responseJson = new JSONArray(responseContent.toString());
            JSONObject responseObject = (JSONObject) responseJson.get(0);

            String versionName = (String) responseObject.get("name");
            // Drops the first character, so a name of v3.10.0 yields 3.10.0; an empty name yields
            // null.
            return TextUtils.isEmpty(versionName) ? null : versionName.substring(1);

        } finally {
            // Close input stream
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //ignore
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

    private static class VersionCheckTask extends AsyncTask<Void, Void, String> {

        /**
         * Weak references let the context and checker be collected while the request runs. A
         * cleared checker skips the request, and a cleared context skips logging and the message.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<VersionChecker> checkerRef;

        VersionCheckTask(Context context, VersionChecker checker) {
            contextRef = new WeakReference<>(context);
            checkerRef = new WeakReference<>(checker);
        }

        @Override
        protected String doInBackground(Void... params) {
            return checkLatestVersion(params);
        }

        @Override
        protected void onPostExecute(String result) {
			// Runs on the main thread with the value doInBackground returned, which is null when
			// there is nothing to report.
			showUpdateMessage(result);
        }

        protected String checkLatestVersion(final Void... params) {
            String result = null;
            String verName = VerveAdSDK.sdkVersion();
            String gitApiUrl = "https://api.github.com/repos/example-vendor/example-sdk/tags";

            // Versions are compared part by part as integers, a missing part counting as 0, so
            // "3.10.0" is above "3.7.5".
            final String pattern = "\\.";
            HttpURLConnection connection = null;
            VersionChecker checker = checkerRef.get();

            if (checker != null) {
                try {
                    connection = HttpUtils.openConnection(gitApiUrl, new HttpUtils.HttpOptions());

                    final int responseCode = connection.getResponseCode();

                    // Only 2xx responses are read; other codes leave result null without logging.
                    if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {

                        final String latest = checker.readVersionName(connection.getInputStream());

                        final String[] latestParts = latest.split(pattern);
                        final String[] currentParts = verName.split(pattern);
                        // Compares current against latest: with current 3.7.5 and latest 3.10.0
                        // the first parts tie, and 7 against 10 gives a negative order, which
                        // selects the not-latest message. Equal versions leave order 0 and no
                        // message, and a part that is not a number throws NumberFormatException
                        // into the catch below.
                        int order = 0;
                        for (int i = 0; order == 0 && i < Math.max(latestParts.length, currentParts.length); i++) {
                            order = Integer.compare(i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0, i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0);
                        }

                        if (order < 0) {
                            result = String.format("Info: The version of the AdSDK you are using is not the latest. Please consider updating to %s to take advantage of the latest features and bug fixes.", latest);
                        } else if (order > 0) {
                            result = String.format("Info: The version of the AdSDK you are using is not a publicly released version. Please consider updating to %s for optimal functionality.", latest);
                        }
                    }
                } catch (Exception e) {
                    // Failures, including a null latest name, are only logged, and only while the
                    // context is alive.
                    Context context = contextRef.get();
                    if (context != null) {
						VerveLog.error(context.getString(R.string.error_versionCheckerTask_exception, e.getMessage()));
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            return result;
        }

        protected void showUpdateMessage(String resultMessage) {
            Context context = contextRef.get();
            if (context != null && !TextUtils.isEmpty(resultMessage)) {
                try {
                    // The notification appears only when the SDK mode is 4 and initialization is
                    // not pending; the info log is written either way.
                    if (VerveAdSDK.instance().getMode() == 4 && !SdkStatusChecker.needsInitialization()) {
                        AppUtils.showNotification(context, resultMessage);
                    }
                } catch (Exception e) {
                    // Ignore
                }

                VerveLog.info(resultMessage);
            }
        }
    }
}
